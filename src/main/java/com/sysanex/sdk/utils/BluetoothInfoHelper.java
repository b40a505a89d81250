package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Caches one connected beacon's configuration characteristics keyed by UUID, so later reads use
 * the values the characteristics currently hold.
 */
public class BluetoothInfoHelper {

    private final String LOG_TAG = BluetoothInfoHelper.class.getSimpleName();

    // constant for notifying device status
    public static final int WRITE_CALLBACK_ON_SUCCESS = 0;
    public static final int WRITE_CALLBACK_ON_ERROR = 1;

    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_SUCCESS = 3;
    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_ERROR = 4;

    public static final int WRITE_CALLBACK_ON_PASSWORD_SUCCESS = 5;
    public static final int WRITE_CALLBACK_ON_PASSWORD_CHANGE_ERROR = 6;

    /**
     * A UUID can map to null when the service lacks that characteristic; the getters below then
     * give their value for an absent one.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap = new HashMap<UUID, BluetoothGattCharacteristic>();

    private PeripheralAccessListener accessListener;

    /**
     * Set once the model number is known: a Nordic-based model holds tx power in dBm and the
     * interval in seconds times ten, other models hold table indexes.
     */
    private boolean isNordicBased;

    public BluetoothInfoHelper() {}

    public BluetoothInfoHelper(PeripheralAccessListener listener) {
        this.accessListener = listener;
    }

    public void setOnWriteListener(PeripheralAccessListener listener) {
        this.accessListener = listener;
    }

    public void setNordicBased(boolean isNordicBased) {
        this.isNordicBased = isNordicBased;
    }

    /**
     * cache BTGattCharacteristic
     * @param services
     */
    public void cacheBTGattCharacteristic(List<BluetoothGattService> services) {
        // Only the iBeacon service is cached; each put overwrites any earlier entry, so calling
        // this again refreshes the map without clearing keys from other services.
        for (BluetoothGattService service : services) {
            if (BluetoothUuid.IBEACON_SERVICE_UUID.equals(service.getUuid())) {
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_UUID1_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_UUID2_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_MAJOR_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_MINOR_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MINOR_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_BATTERY_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_BATTERY_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_TXPOWER_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_MPOWER_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MPOWER_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_PASS_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_ADVINT_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_SLEEP_TIME_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_BDNAME_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_BDNAME_UUID));
                characteristicsMap.put(
                        BluetoothUuid.IBEACON_SET_LED_MODE_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE_UUID));
            }
        }
    }

    /**
     * True only when the service holds the characteristic.
     */
    public boolean hasCharacteristic(UUID uuid) {
        return characteristicsMap.get(uuid) != null;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristicsMap.get(uuid);
    }
    /**
     * Gets the battery level of the device.
     *
     * @return this method returns the battery level value as integer.
     */
    public Integer getBatteryPercent() {
        Log.d(LOG_TAG, "getBatteryPercent() is called...");

        BluetoothGattCharacteristic bgc = characteristicsMap.get(BluetoothUuid.IBEACON_SET_BATTERY_UUID);
        // Returns -1 when the characteristic is missing, so callers see -1 rather than the null
        // from the later branch.
        if(bgc == null) return -1;
        String batt = Utils.toString(bgc.getValue());
        if(batt == null) return -1;

        Log.d(LOG_TAG, "getBatteryPercent() : batt:" + batt);

        // The percentage is the first byte read as unsigned, giving 0 to 255; a byte of 0xFF
        // yields 255, not -1.
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_BATTERY_UUID) ?
                getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_BATTERY_UUID).getValue()) :null;
    }

    /**
     * Gets the measured power of the device.
     *
     * @return this method returns the measured power value as byte.
     */
    protected Byte getMeasuredPower() {
        // Returns the first byte as signed, so 0xC5 gives -59, or null without the
        // characteristic; an empty value throws.
        return characteristicsMap.get(BluetoothUuid.IBEACON_SET_MPOWER_UUID) != null ?
                characteristicsMap.get(BluetoothUuid.IBEACON_SET_MPOWER_UUID).getValue()[0] : null;
    }

    /**
     * Gets the TX power of the device.
     *
     * @return this method returns the TX power value as integer.
     */
    public int getTxPower() {
        Log.d(LOG_TAG, "getTxPower() is called...");
        int power = 0;

        // Returns 0 when the characteristic is absent, which cannot be told apart from a read value
        // of 0.
        if (characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID) != null) {
            // A table index is read as unsigned; a Nordic-based model's dBm value as signed.
            power = isNordicBased ? characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID).getValue()[0] :
                    getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID).getValue());
            Log.d(LOG_TAG, "Gatt BLE getTxPower:" + power);
            return power;
        } else {
            return 0;
        }
    }

    /**
     * Gets the advertising interval of the device.
     *
     * @return this method returns the advertising interval value as float.
     */
    public float getAdvertisingIntervalInHz() {
        Log.d(LOG_TAG, "getAdvertisingIntervalInHz() is called...");
        int intervalIndex = 0;

        // Returns 0f when the characteristic is absent.
        if (characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID) != null) {
            // The stored byte is an index into the interval table, not a time, except on a
            // Nordic-based model, which holds seconds times ten.
            intervalIndex = getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID).getValue());

        Log.d(LOG_TAG, "Gatt BLE Advertising:" + intervalIndex);

        if (isNordicBased) return intervalIndex / 10f;

        // Any index of 9 or more throws ArrayIndexOutOfBoundsException.
        return TimeIntervalConverter.convertIndexToTimeInterval(intervalIndex);
        } else {
            return 0f;
        }
    }

    protected byte[] getPassword() {
        return characteristicsMap.get(BluetoothUuid.IBEACON_SET_PASS_UUID) != null ?
                characteristicsMap.get(BluetoothUuid.IBEACON_SET_PASS_UUID).getValue() : null;
    }

    /**
     * Gets the available characteristics of GATT services from the connected device.
     *
     * @return this method returns the characteristics cache map values as collections.
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        final List<BluetoothGattCharacteristic>
                characteristicList = new ArrayList<BluetoothGattCharacteristic>(characteristicsMap.values());
        // Drops the null entries left for characteristics the service did not provide.
        characteristicList.removeAll(Collections.singleton(null));
        return characteristicList;
    }

    private static int getUnsignedByte(byte[] bytes) {
        return unsignedByteToInt(bytes[0]);
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660; needs at least two bytes.
     */
    private static int getUnsignedInt16(byte[] bytes) {
        return unsignedByteToInt(bytes[0]) +
                (unsignedByteToInt(bytes[1]) << 8);
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    public BluetoothGattCharacteristic getBTGattCharacteristic(UUID key) {
        return characteristicsMap.get(key);
    }
}
