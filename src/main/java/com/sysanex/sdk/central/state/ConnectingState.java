/*
 * A central state for a connection attempt: it holds the bound connection weakly and, on failure,
 * tells that connection of a connection error.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

public class ConnectingState implements CentralState {
    private final String TAG = ConnectingState.class.getSimpleName();
    private WeakReference<BLEConnection> connectionRef;

    public ConnectingState () {

    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
        // A later call replaces the earlier reference, so only the most recently bound connection
        // is notified.
        this.connectionRef = new WeakReference<BLEConnection>(connection);

        return this;
    }

    @Override
    public void invokeFailCallback() {
        // If no connection was bound or it was already collected, the failure is dropped without
        // notice.
        BLEConnection connection = connectionRef == null ? null : connectionRef.get();
        if (connection != null) {
            connection.notifyConnectionError();
        }
    }

    @Override
    public String toString() {
        return TAG;
    }
}
