package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class DisconnectTask implements Callable<Void> {
    private WeakReference<BLEConnection> bleConnectionRef;

    public DisconnectTask (BLEConnection bleConnection) {
        bleConnectionRef = new WeakReference<BLEConnection>(bleConnection);
    }

    @Override
    public Void call() throws Exception {
        if (bleConnectionRef.get() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bleConnectionRef.get().disconnect();
                }
            });
        }

        return null;
    }
}
