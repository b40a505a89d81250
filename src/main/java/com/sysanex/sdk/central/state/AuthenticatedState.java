/*
 * A central state that keeps no connection: binding returns this same instance, the failure
 * callback does nothing, and toString gives the class's simple name.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public class AuthenticatedState implements CentralState {
    private final String TAG = AuthenticatedState.class.getSimpleName();

    public AuthenticatedState () {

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
