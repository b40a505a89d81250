/*
 * A central state that takes no connection: binding returns itself unchanged, the failure callback
 * is empty, and toString returns the simple class name.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public class ConnectedState implements CentralState {
    private final String TAG = ConnectedState.class.getSimpleName();

    public ConnectedState () {

    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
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
