package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Caches the model number, hardware and firmware version characteristics of the device information
 * service, keyed by UUID.
 */
public class DeviceInfoHelper {

    private final String LOG_TAG = DeviceInfoHelper.class.getSimpleName();

    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap = new HashMap<UUID, BluetoothGattCharacteristic>();

    /**
     * cache the GATT characteristics of the device
     * @param services
     */
    public void cacheBTGattCharacteristic(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            // Only the device information service is read; other services are ignored.
            if (BluetoothUuid.DEVINFO_SERVICE_UUID.equals(service.getUuid())) {
                characteristicsMap.put(
                        BluetoothUuid.HARDWARE_VERSION_UUID,
                        service.getCharacteristic(BluetoothUuid.HARDWARE_VERSION_UUID));
                characteristicsMap.put(
                        BluetoothUuid.FIRMWARE_VERSION_UUID,
                        service.getCharacteristic(BluetoothUuid.FIRMWARE_VERSION_UUID));
                characteristicsMap.put(
                        BluetoothUuid.MODEL_NUMBER_UUID,
                        service.getCharacteristic(BluetoothUuid.MODEL_NUMBER_UUID));
            }
        }
    }

    /**
     * Gets the firmware version of the device.
     *
     * @return this method returns the firmware version value as string.
     */
    public String getFirmwareVersion() {
        Log.d(LOG_TAG, "getFirmwareVersion() is called...");

        // The key maps to null when the service lacks the characteristic; the bytes are decoded
        // with the platform default charset.
        return characteristicsMap.get(BluetoothUuid.FIRMWARE_VERSION_UUID) != null ?
                new String(characteristicsMap.get(BluetoothUuid.FIRMWARE_VERSION_UUID).getValue()) : null;
    }

    /**
     * Gets the hardware version of the device.
     *
     * @return this method returns the hardware version value as string.
     */
    public String getHardwareVersion() {
        Log.d(LOG_TAG, "getHardwareVersion() is called...");

        // Same null and charset conditions as the firmware version read.
        return characteristicsMap.get(BluetoothUuid.HARDWARE_VERSION_UUID) != null ?
                new String(characteristicsMap.get(BluetoothUuid.HARDWARE_VERSION_UUID).getValue()) : null;
    }

    /**
     * Gets the model number of the device.
     *
     * @return this method returns the model number value as string, or null when the device has none.
     */
    public String getModelNumber() {
        Log.d(LOG_TAG, "getModelNumber() is called...");

        return characteristicsMap.get(BluetoothUuid.MODEL_NUMBER_UUID) != null ?
                new String(characteristicsMap.get(BluetoothUuid.MODEL_NUMBER_UUID).getValue()) : null;
    }

    /**
     * Identify whether a model is based on a Nordic nRF chip, whose tx power and interval take
     * their own tables.
     *
     * @param modelNumber model number read from the device, may be null.
     * @return true if the model number starts with "nRF" in any case, false otherwise.
     */
    public static boolean isNordicModel(String modelNumber) {
        return modelNumber != null && modelNumber.regionMatches(true, 0, "nRF", 0, 3);
    }

    /**
     * Gets the available characteristics of GATT services from the connected device.
     *
     * @return this method returns the characteristics cache map values as collections.
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        final List<BluetoothGattCharacteristic>
                characteristicList = new ArrayList<BluetoothGattCharacteristic>(characteristicsMap.values());
        // Removes every null so callers only receive characteristics the device exposes.
        characteristicList.removeAll(Collections.singleton(null));
        return characteristicList;
    }
}
