package com.sysanex.sdk;

/**
 * How near a {@link com.sysanex.sdk.peripheral.Peripheral} is, told from its estimated distance.
 */
public enum Proximity {
    /**
     * Given when no distance can be told, as for an rssi of 0.
     */
    Unknown,
    Immediate,
    Near,
    Far
}
