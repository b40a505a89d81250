/*
 * Holds only static final UUID constants, parsed once when the class loads. UUID.fromString throws
 * IllegalArgumentException on malformed text, so a typing slip in any value fails at class
 * initialisation rather than at first use.
 */
package com.sysanex.sdk;

import java.util.UUID;

/**
 * UUIDs of the GATT services, characteristics and descriptors a peripheral serves. The standard
 * ones take the Bluetooth SIG numbers; the configuration service and its characteristics share
 * one 128-bit base.
 */
public class BluetoothUuid {

    /** Client characteristic configuration descriptor. */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Device information service
    public static final UUID DEVINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2A24 is the standard Model Number String. The tests expect its text from
     * Peripheral.getModelNumber, such as SB-1.
     */
    public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2A26 is the standard Firmware Revision String. The tests read it back through
     * Characteristics.getSoftwareVersion, and get null when the beacon lacks it.
     */
    public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2A27 is the standard Hardware Revision String. It is read back as getHardwareVersion, or
     * null when absent.
     */
    public static final UUID HARDWARE_VERSION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    // Configuration service
    public static final UUID IBEACON_SERVICE_UUID = UUID.fromString("5a7e0100-3c1d-4b8e-9f27-6d0c4e8a1b53");
    /**
     * Across this block only the leading group changes: 0100 for the service, then 0101 upward,
     * one step per characteristic, through 010d.
     */
    public static final UUID IBEACON_SET_UUID1_UUID = UUID.fromString("5a7e0101-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_UUID2_UUID = UUID.fromString("5a7e0102-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_MAJOR_UUID = UUID.fromString("5a7e0103-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_MINOR_UUID = UUID.fromString("5a7e0104-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_BATTERY_UUID = UUID.fromString("5a7e0105-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_TXPOWER_UUID = UUID.fromString("5a7e0106-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_MPOWER_UUID = UUID.fromString("5a7e0107-3c1d-4b8e-9f27-6d0c4e8a1b53");
    /**
     * The tests authenticate by writing the six-digit password here. If this write is refused,
     * authentication fails but the link stays up.
     */
    public static final UUID IBEACON_SET_PASS_UUID = UUID.fromString("5a7e0108-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_ADVINT_UUID = UUID.fromString("5a7e0109-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_CURRENT_TIME_UUID = UUID.fromString("5a7e010a-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_SLEEP_TIME_UUID = UUID.fromString("5a7e010b-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_BDNAME_UUID = UUID.fromString("5a7e010c-3c1d-4b8e-9f27-6d0c4e8a1b53");
    public static final UUID IBEACON_SET_LED_MODE_UUID = UUID.fromString("5a7e010d-3c1d-4b8e-9f27-6d0c4e8a1b53");
}
