/*
 * A central state that stores no connection: binding returns this instance unchanged and a failure
 * callback has no effect.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public class ChangingMultiplePropertyState implements CentralState {
    /**
     * Simple class name, returned by toString.
     */
    private final String TAG = ChangingMultiplePropertyState.class.getSimpleName();

    public ChangingMultiplePropertyState () {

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
