/*
 * A central state that remembers the connection it is given through a weak reference, so the state
 * never keeps that connection alive; binding returns this instance for chaining.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

public class ChangingSinglePropertyState implements CentralState {
    private final String TAG = ChangingSinglePropertyState.class.getSimpleName();
    private WeakReference<BLEConnection> connectionRef;

    public ChangingSinglePropertyState () {

    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
        // Each call replaces any earlier binding.
        this.connectionRef = new WeakReference<BLEConnection>(connection);

        return this;
    }

    @Override
    public void invokeFailCallback() {

    }

    @Override
    public String toString() {
        return TAG;
    }
}
