/*
 * Defines a single-method contract through which implementations receive a Bluetooth GATT
 * characteristic.
 */
package com.sysanex.sdk.connect;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BluetoothService {

    void update(final BluetoothGattCharacteristic characteristic);

}
