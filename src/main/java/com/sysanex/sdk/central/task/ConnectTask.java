/*
 * Replaces any live connection with a freshly built BLEConnection and starts it on the main
 * thread. If the weakly held old connection is still reachable, its disconnect is posted first.
 * Both branches then build a new connection from the weakly held context, peripheral, listener,
 * executor and provider, hand it to the optional listener, and post connect. Posts from one thread
 * to the main looper run in order, so the old disconnect runs before the new connect. call()
 * returns the new connection before it has connected.
 */
package com.sysanex.sdk.central.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.Peripheral;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

public class ConnectTask implements Callable<BLEConnection> {
    /**
     * Callback that receives the new connection as soon as it is built, before connect runs.
     */
    public interface OnConnectListener {
        public void onConnected(BLEConnection connection);
    }

    private WeakReference<BLEConnection> bleConnectionRef;
    private WeakReference<Context> contextRef;
    private WeakReference<Peripheral> peripheralRef;
    /**
     * Written out in full because the nested OnConnectListener shadows this name inside the class.
     */
    private WeakReference<com.sysanex.sdk.peripheral.OnConnectListener> onConnectListenerRef;
    private WeakReference<ScheduledExecutorService> executorService;
    private WeakReference<CentralStateProvider> providerRef;

    /**
     * Held strongly and set separately, so it must be set before call() to be notified.
     */
    private OnConnectListener onConnectListener;

    public ConnectTask(BLEConnection bleConnection,
                       Context context,
                       Peripheral peripheral,
                       com.sysanex.sdk.peripheral.OnConnectListener listener,
                       ScheduledExecutorService executorService,
                       CentralStateProvider provider

    ) {

        this.bleConnectionRef = new WeakReference<BLEConnection>(bleConnection);
        this.contextRef = new WeakReference<Context>(context);
        this.peripheralRef = new WeakReference<Peripheral>(peripheral);
        this.onConnectListenerRef = new WeakReference<com.sysanex.sdk.peripheral.OnConnectListener>(listener);
        this.executorService = new WeakReference<ScheduledExecutorService>(executorService);
        this.providerRef = new WeakReference<CentralStateProvider>(provider);
    }

    @Override
    public BLEConnection call() throws Exception {
        BLEConnection connection = bleConnectionRef.get();

        if (connection == null) {
            // Each dependency is read from its weak reference now; one that was collected is
            // passed as null.
            connection = new BLEConnection(contextRef.get(),
                    peripheralRef.get(),
                    onConnectListenerRef.get(),
                    executorService.get(),
                    providerRef.get());

            final BLEConnection newConnection = connection;

            // Runs on the thread executing call(), not the main thread.
            if (onConnectListener != null) {
                onConnectListener.onConnected(connection);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    newConnection.connect();
                }
            });
        }
        else {
            final BLEConnection oldConnection = connection;

            // Queued before the new connect, so the old link is torn down first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    oldConnection.disconnect();
                }
            });

            connection = new BLEConnection(contextRef.get(),
                    peripheralRef.get(),
                    onConnectListenerRef.get(),
                    executorService.get(),
                    providerRef.get());

            final BLEConnection newConnection = connection;

            if (onConnectListener != null) {
                onConnectListener.onConnected(connection);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    newConnection.connect();
                }
            });
        }

        return connection;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }
}
