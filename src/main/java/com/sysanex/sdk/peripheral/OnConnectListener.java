package com.sysanex.sdk.peripheral;

/**
 * Notify connection status of Beacon.
 */
public interface OnConnectListener {
    /**
     * Called when connected to peripheral device.
     * @param peripheral Peripheral device.
     * @param needAuth Flag whether need authentication or not.
     */
    void onConnected(Peripheral peripheral, boolean needAuth);

    /**
     * Called when disconnected from peripheral device.
     * @param peripheral Peripheral device.
     */
    void onDisconnected(Peripheral peripheral);

    /**
     * Called when got an error on connection.
     * @param peripheral Peripheral device.
     */
    void onError(Peripheral peripheral);
}
