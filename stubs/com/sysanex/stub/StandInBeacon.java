package com.sysanex.stub;

import static com.sysanex.sdk.BluetoothUuid.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the beacon device, which these machines lack. It is not the device's firmware: it
 * plays the beacon's side of the scan and of the GATT connection through Robolectric's Bluetooth
 * shadows, and holds what a beacon holds, so that what the SDK writes is kept and read back.
 */
public class StandInBeacon {

    private static final byte[] IBEACON_PREFIX = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
    private static final List<UUID> CONFIGURATION = Arrays.asList(IBEACON_SET_UUID1_UUID, IBEACON_SET_UUID2_UUID,
            IBEACON_SET_MAJOR_UUID, IBEACON_SET_MINOR_UUID, IBEACON_SET_BATTERY_UUID, IBEACON_SET_TXPOWER_UUID,
            IBEACON_SET_MPOWER_UUID, IBEACON_SET_PASS_UUID, IBEACON_SET_ADVINT_UUID, IBEACON_SET_CURRENT_TIME_UUID,
            IBEACON_SET_SLEEP_TIME_UUID, IBEACON_SET_BDNAME_UUID, IBEACON_SET_LED_MODE_UUID);

    public final String address;
    public String name = "pebBLE";
    public String modelNumber = "SB-1";
    public String proximityUuid = "8d3f1c2a-4b6e-4f70-9a15-3c2e7d9b0a41";
    public int major = 1;
    public int minor = 2;
    public int measuredPower = -59;
    /** A table index (13 is 0 dBm); on a Nordic-based model, dBm. */
    public int txPower = 13;
    public int battery = 87;
    /** A table index (3 is 1.0 s); on a Nordic-based model, seconds times ten. */
    public int interval = 3;
    public String firmwareVersion = "1.4.2";
    public String hardwareVersion = "B2";
    public String password = "123456";
    public int hour;
    public int minute;
    public int[] sleepTime = {0, 0, 0, 0};
    public int ledMode;
    /** Characteristics that the beacon's services leave out. */
    public final Set<UUID> absent = new HashSet<>();
    /** Whether the answer to a written password is notified after the write is acknowledged. */
    public boolean answersAfterAcknowledging;

    private final BluetoothDevice device;
    private final Set<UUID> refusedWrites = new HashSet<>();
    private int connectionErrorStatus = BluetoothGatt.GATT_SUCCESS;
    private boolean authenticated;
    private byte passwordAnswer;

    public StandInBeacon(String address) {
        this.address = address;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    /**
     * Hands the iBeacon record built from what the beacon holds, with the given rssi, to every
     * LE scan callback the adapter holds.
     */
    public void advertise(int rssi) {
        shadowOf(device).setName(name);
        byte[] record = ByteBuffer.allocate(30).put(IBEACON_PREFIX).put(valueOf(IBEACON_SET_UUID1_UUID))
                .put(valueOf(IBEACON_SET_UUID2_UUID)).putShort((short) major).putShort((short) minor)
                .put((byte) measuredPower).array();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The next write of this characteristic is refused with a GATT error status. */
    public void refuseNextWrite(UUID characteristic) {
        refusedWrites.add(characteristic);
    }

    /** The next connection fails with this GATT error status. */
    public void failNextConnection(int status) {
        connectionErrorStatus = status;
    }

    /**
     * Answers the connection the SDK opened, later on the main thread as a device would: serves
     * the services and reports itself connected, or fails with the status it was told of.
     */
    private void answerConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        int status = connectionErrorStatus;
        connectionErrorStatus = BluetoothGatt.GATT_SUCCESS;
        authenticated = false;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }

            BluetoothGattService configuration = service(IBEACON_SERVICE_UUID, CONFIGURATION);
            BluetoothGattCharacteristic passwordCharacteristic = configuration.getCharacteristic(IBEACON_SET_PASS_UUID);
            passwordCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowGatt.allowCharacteristicNotification(passwordCharacteristic);
            shadowGatt.addDiscoverableService(configuration);
            shadowGatt.addDiscoverableService(service(DEVINFO_SERVICE_UUID,
                    Arrays.asList(MODEL_NUMBER_UUID, FIRMWARE_VERSION_UUID, HARDWARE_VERSION_UUID)));
            shadowGatt.setGattCallback(new Peer(app));

            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowGatt.notifyConnection(address);
        });
    }

    private BluetoothGattService service(UUID uuid, List<UUID> characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            if (absent.contains(characteristicUuid)) {
                continue;
            }
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(valueOf(characteristicUuid));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The bytes the beacon serves for a characteristic, from what it holds. */
    private byte[] valueOf(UUID uuid) {
        ByteBuffer out = ByteBuffer.allocate(16);
        if (uuid.equals(IBEACON_SET_UUID1_UUID)) {
            out.putLong(UUID.fromString(proximityUuid).getMostSignificantBits());
        } else if (uuid.equals(IBEACON_SET_UUID2_UUID)) {
            out.putLong(UUID.fromString(proximityUuid).getLeastSignificantBits());
        } else if (uuid.equals(IBEACON_SET_MAJOR_UUID)) {
            out.putShort((short) major);
        } else if (uuid.equals(IBEACON_SET_MINOR_UUID)) {
            out.putShort((short) minor);
        } else if (uuid.equals(IBEACON_SET_BATTERY_UUID)) {
            out.put((byte) battery);
        } else if (uuid.equals(IBEACON_SET_TXPOWER_UUID)) {
            out.put((byte) txPower);
        } else if (uuid.equals(IBEACON_SET_MPOWER_UUID)) {
            out.put((byte) measuredPower);
        } else if (uuid.equals(IBEACON_SET_PASS_UUID)) {
            out.put(passwordAnswer);
        } else if (uuid.equals(IBEACON_SET_ADVINT_UUID)) {
            out.put((byte) interval);
        } else if (uuid.equals(IBEACON_SET_CURRENT_TIME_UUID)) {
            out.put((byte) hour).put((byte) minute);
        } else if (uuid.equals(IBEACON_SET_SLEEP_TIME_UUID)) {
            for (int part : sleepTime) {
                out.put((byte) part);
            }
        } else if (uuid.equals(IBEACON_SET_LED_MODE_UUID)) {
            out.put((byte) ledMode);
        } else {
            String text = uuid.equals(IBEACON_SET_BDNAME_UUID) ? name : uuid.equals(MODEL_NUMBER_UUID) ? modelNumber
                    : uuid.equals(FIRMWARE_VERSION_UUID) ? firmwareVersion : hardwareVersion;
            return text.getBytes(StandardCharsets.UTF_8);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Keeps a written value. Each half of the proximity UUID carries eight of its sixteen bytes. */
    private void take(UUID uuid, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value);
        UUID proximity = UUID.fromString(proximityUuid);
        if (uuid.equals(IBEACON_SET_UUID1_UUID)) {
            proximityUuid = new UUID(in.getLong(), proximity.getLeastSignificantBits()).toString();
        } else if (uuid.equals(IBEACON_SET_UUID2_UUID)) {
            proximityUuid = new UUID(proximity.getMostSignificantBits(), in.getLong()).toString();
        } else if (uuid.equals(IBEACON_SET_MAJOR_UUID)) {
            major = in.getShort() & 0xFFFF;
        } else if (uuid.equals(IBEACON_SET_MINOR_UUID)) {
            minor = in.getShort() & 0xFFFF;
        } else if (uuid.equals(IBEACON_SET_TXPOWER_UUID)) {
            txPower = in.get();
        } else if (uuid.equals(IBEACON_SET_MPOWER_UUID)) {
            measuredPower = in.get();
        } else if (uuid.equals(IBEACON_SET_ADVINT_UUID)) {
            interval = in.get() & 0xFF;
        } else if (uuid.equals(IBEACON_SET_CURRENT_TIME_UUID)) {
            hour = in.get();
            minute = in.get();
        } else if (uuid.equals(IBEACON_SET_SLEEP_TIME_UUID)) {
            sleepTime = new int[] {in.get(), in.get(), in.get(), in.get()};
        } else if (uuid.equals(IBEACON_SET_BDNAME_UUID)) {
            name = new String(value, StandardCharsets.UTF_8);
        } else if (uuid.equals(IBEACON_SET_LED_MODE_UUID)) {
            ledMode = in.get();
        }
    }

    /**
     * Before authentication a written password is checked: 1 when it matches, 2 when not. Once
     * authenticated it is a new password, kept when it is six digits (3), else refused (4).
     */
    private byte answerPassword(byte[] value) {
        String written = new String(value, StandardCharsets.US_ASCII);
        if (!authenticated) {
            authenticated = written.equals(password);
            return (byte) (authenticated ? 1 : 2);
        }
        if (!written.matches("[0-9]{6}")) {
            return 4;
        }
        password = written;
        return 3;
    }

    /**
     * The beacon's end of the link: it sees each request the SDK sends before the SDK's own
     * callback hears the answer.
     */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peer(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(valueOf(characteristic.getUuid()));
            app.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (refusedWrites.remove(uuid)) {
                characteristic.setValue(valueOf(uuid));
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }

            boolean isPassword = uuid.equals(IBEACON_SET_PASS_UUID);
            if (isPassword) {
                // The answer is notified before the write is acknowledged, or after it.
                passwordAnswer = answerPassword(characteristic.getValue());
                characteristic.setValue(new byte[] {passwordAnswer});
                if (!answersAfterAcknowledging) {
                    app.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
                }
            } else {
                take(uuid, characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (isPassword && answersAfterAcknowledging) {
                app.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }
        }
    }
}
