/*
 * A central state that keeps no connection and whose failure callback does nothing.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public class DisconnectedState implements CentralState {
    private final String TAG = DisconnectedState.class.getSimpleName();

    public DisconnectedState () {

    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
        // Returns null rather than a state, so callers must not chain on the result.
        return null;
    }

    @Override
    public void invokeFailCallback() {

    }

    @Override
    public String toString() {
        return TAG;
    }
}
