package com.sysanex.sdk.central;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;

/**
 * Interface definition of a central, which scans for {@link Peripheral}s and holds the
 * connection to one of them.
 */
public interface Central {

    /**
     * Needed before scanning, because starting a scan with no listener throws
     * IllegalStateException.
     */
    void setPeripheralScanListener(PeripheralScanListener listener);

    void startScanning();

    /**
     * @param forceBTOn true to turn Bluetooth on first, and off again when scanning stops.
     */
    void startScanning(boolean forceBTOn);

    void stopScanning();

    /**
     * Stops scanning. A later scan can start again once a listener is set again.
     */
    void close();

    boolean connect(Peripheral peripheral, OnConnectListener listener);

    void disconnect();

    boolean connectWithDelay(Peripheral peripheral, OnConnectListener listener);

    void disconnectWithDelay();

    BluetoothGattWriter getBluetoothGattWriter();

    boolean isConnected();

    /**
     * Null for an address no scan has kept.
     */
    Peripheral getPeripheral(String bdAddress);
}
