/*
 * A central state for a disconnect in progress: it weakly holds the bound connection and, when the
 * failure callback fires, reports a disconnection to it.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

public class DisconnectingState implements CentralState {
    private final String TAG = DisconnectingState.class.getSimpleName();
    private WeakReference<BLEConnection> connectionRef;

    public DisconnectingState () {

    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
        this.connectionRef = new WeakReference<BLEConnection>(connection);

        return this;
    }

    @Override
    public void invokeFailCallback() {
        // If no connection is bound, or the bound one was already collected, nothing is reported.
        BLEConnection connection = connectionRef == null ? null : connectionRef.get();
        if (connection != null) {
            connection.notifyDisconnection();
        }
    }

    @Override
    public String toString() {
        return TAG;
    }
}
