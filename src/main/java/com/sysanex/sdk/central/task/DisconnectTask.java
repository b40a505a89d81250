/*
 * Posts a disconnect of the weakly held connection to the main looper; if the connection was
 * already collected, nothing is posted.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class DisconnectTask implements Callable<Void> {
    /**
     * Weak, so a pending task does not keep the connection alive.
     */
    private WeakReference<BLEConnection> bleConnectionRef;

    public DisconnectTask (BLEConnection bleConnection) {
        bleConnectionRef = new WeakReference<BLEConnection>(bleConnection);
    }

    @Override
    public Void call() throws Exception {
        // Held strongly from here, so the connection checked here is the one the posted call uses.
        final BLEConnection connection = bleConnectionRef.get();
        if (connection != null) {
            // call() returns before the disconnect runs, so its result only means the request was
            // queued.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }

        return null;
    }
}
