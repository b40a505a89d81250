/*
 * Lets code read and switch the connection state. CentralManagerDelegate implements it: it builds
 * each state object once, starts in the disconnected state, and its getters hand back those same
 * instances.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;

/**
 * Provides the connection states used by {@linkplain com.sysanex.sdk.central.CentralManagerDelegate}.
 *
 */
public interface CentralStateProvider {

    /**
     * In the delegate, connect() and disconnect() also change this value, not just
     * setCurrentState().
     */
    CentralState getCurrentState();

    /**
     * Any state may be passed; no transition is checked.
     */
    void setCurrentState(CentralState state);

    ChangingMultiplePropertyState getChangingMultiplePropertyState();

    ChangingSinglePropertyState getChangingSinglePropertyState();

    /**
     * The delegate's connect() sets the current state to what setBLEConnection returns on this
     * object.
     */
    ConnectingState getConnectingState();

    ConnectedState getConnectedState();

    DisconnectingState getDisconnectingState();

    DisconnectedState getDisconnectedState();

    AuthenticatingState getAuthenticatingState();

    AuthenticatedState getAuthenticatedState();
}
