/*
 * A central state that ignores the given connection and returns itself; its failure callback does
 * nothing and toString yields the simple class name.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public class AuthenticatingState implements CentralState {
    private final String TAG = AuthenticatingState.class.getSimpleName();

    public AuthenticatingState () {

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
