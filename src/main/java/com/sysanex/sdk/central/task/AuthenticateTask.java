/*
 * Posts an authentication with the given value to the main looper; call() returns at once, before
 * the writer runs it.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class AuthenticateTask implements Callable<Void> {
    /**
     * Weak, so a pending task never keeps the writer alive.
     */
    private WeakReference<BluetoothGattWriter> writerRef;
    private String value;

    public AuthenticateTask (BluetoothGattWriter writer, String value) {
        this.writerRef = new WeakReference<BluetoothGattWriter>(writer);
        this.value = value;
    }

    @Override
    public Void call() throws Exception {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Resolved only when the posted work runs, so a writer collected in the meantime
                // just skips authentication.
                BluetoothGattWriter writer = writerRef.get();
                if (writer != null) {
                    writer.authenticate(value);
                }
            }
        });

        return null;
    }
}
