/*
 * Contract for one central state: bind a connection, getting a state back, and report a failure.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

public interface CentralState {

    public CentralState setBLEConnection(BLEConnection connection);

    public void invokeFailCallback();

}
