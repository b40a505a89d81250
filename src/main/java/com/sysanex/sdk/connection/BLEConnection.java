/*
 * Runs one GATT client link to a beacon and changes or reads its settings. connect() opens the
 * link and starts a 30-second timer. The callback then discovers services, caches them in the two
 * helpers and reads every cached characteristic one at a time. It finishes by enabling
 * notification on the password characteristic when that is writable, or by calling onConnected
 * directly. Each write or read goes through the one client handle. The write and notification
 * callbacks turn the beacon's answers into listener calls and CentralStateProvider state changes.
 * In a multiple-property change, each step's result sets a failure flag and releases a semaphore
 * supplied from outside, which changeFailed and resetChangeFailFlag expose.
 */
package com.sysanex.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;
import com.sysanex.sdk.peripheral.MultipleChangeBinarySemaphore;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.peripheral.PeripheralProvider;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;

/**
 * The connection is its own source of the multiple-change semaphore and failure flag, of the state
 * provider and of the peripheral it serves.
 */
public class BLEConnection implements CentralStateProviderGetter, MultipleChangeBinarySemaphore, PeripheralProvider {

    /**
     * Every method that needs the context checks it first. Once the context is cleared, connect
     * goes straight to the disconnected state, and isConnected and hasAuthentication return false.
     */
    private final String LOG_TAG = BLEConnection.class.getSimpleName();
    private final WeakReference<Context> contextRef;

    /**
     * onConnected fills in the model number, characteristics snapshot and authentication need on
     * this object.
     */
    private Peripheral peripheral;
    /**
     * Resolved once in the constructor from the peripheral's address; null if the context was
     * already gone by then.
     */
    private final BluetoothDevice device;
    /**
     * disconnect clears it; notifyConnectionError and notifyDisconnection skip the call when it is
     * null.
     */
    private OnConnectListener onConnectListener;
    /**
     * Held only when set while connected, and cleared by disconnect; onCharacteristicWrite ignores
     * every result while it is null.
     */
    private PeripheralAccessListener accessListener;
    private final BluetoothInfoHelper btInfoHelper;
    private final DeviceInfoHelper deviceInfoHelper;
    /**
     * Queue of characteristics still to read during connect: cacheDiscoveredServices fills it, and
     * each read callback removes one more.
     */
    private LinkedList<BluetoothGattCharacteristic> btGattCharacteristicList;
    /**
     * Set by connect and nulled by disconnect; several writes and the end of the read chain check
     * it for null.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Built with this connection and the scheduler; it is only handed out through getWriter.
     */
    private BluetoothGattWriter writer;
    /**
     * Replaced on each connect, because a cancelled Timer cannot schedule again.
     */
    private Timer connectTimeoutScheduler;
    /**
     * 30 * 1000 = 30000 ms, the time from connectGatt to onConnected before TimeoutTask ends the
     * attempt.
     */
    private final int TIMEOUT_MILLI_SECOND = 30 * 1000;
    /**
     * True only after onConnected. It gates isConnected and tells onCharacteristicRead whether a
     * read belongs to the connect chain or to a caller.
     */
    private boolean isCharacteristicsRead = false;
    /**
     * Set by each of the four password notifications that are handled, so the password write
     * callback does not report a result again. Cleared at the start of authenticate and
     * writePassword, and after that write callback.
     */
    private boolean isPasswordCallbackInvoked = false;
    /**
     * Kept so that the write callback for the first half can send the second half of the same
     * UUID.
     */
    private String proximityUuid;
    /**
     * Non-null only while a password change waits for its notification enabling to finish.
     * onDescriptorWrite uses it to tell that case from the connect-time enabling, which leads to
     * onConnected.
     */
    private byte[] passwordByteArray;
    /**
     * The password the beacon last accepted, to authenticate or as a new one; the one written
     * waits in requestedPassword for the beacon's answer.
     */
    private String password;
    /**
     * Copied into password when the beacon's notification reports the value 1 or 3.
     */
    private String requestedPassword;

    /**
     * States are compared by identity against the provider's getters throughout.
     */
    private CentralStateProvider centralStateProvider;
    /**
     * Null until setBinarySemaphore is called. It is released once for each step result while the
     * state is the multiple-property one.
     */
    private Semaphore multipleChangeSemaphore;
    /**
     * Result of the latest step of a multiple change, read through changeFailed.
     */
    private boolean isCurrentChangingFailed = false;

    /**
     * contextRef must be assigned before the device lookup, because getBluetoothDeviceByPeripheral
     * reads it.
     */
    public BLEConnection(Context context, Peripheral peripheral, OnConnectListener connectListener, ScheduledExecutorService scheduler, CentralStateProvider centralStateProvider) {
        this.contextRef = new WeakReference<Context>(context);
        this.peripheral = peripheral;
        this.device = getBluetoothDeviceByPeripheral(peripheral);
        this.onConnectListener = connectListener;
        this.btInfoHelper = new BluetoothInfoHelper();
        this.deviceInfoHelper = new DeviceInfoHelper();
        this.btGattCharacteristicList = new LinkedList<BluetoothGattCharacteristic>();
        this.connectTimeoutScheduler = new Timer();
        this.writer = new BluetoothGattWriter(this, scheduler);
        this.centralStateProvider = centralStateProvider;
    }

    /**
     * Returns null without a context. Otherwise the adapter builds a device object from the
     * peripheral's BD address; the platform rejects a malformed address with an
     * IllegalArgumentException.
     */
    private BluetoothDevice getBluetoothDeviceByPeripheral(Peripheral peripheral) {
        if (contextRef.get() == null) return null;

        BluetoothManager bluetoothManager = (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.getRemoteDevice(peripheral.getBDAddress());
    }

    /**
     * Each call resets the connect-time flags, so isConnected stays false until the new read chain
     * reaches onConnected.
     */
    public void connect() {
        if (contextRef.get() == null) {
            centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState().setBLEConnection(this));
            return;
        }

        Log.d(LOG_TAG, "connect() : address : " + device.getAddress().toString());
        // A cleared passwordByteArray makes the final notification enabling lead to onConnected
        // rather than to a password write.
        isCurrentChangingFailed = false;
        isCharacteristicsRead = false;
        passwordByteArray = null;

        // autoConnect false asks for a direct connection. Every later step runs from
        // bluetoothGattCallback.
        bluetoothGatt = device.connectGatt(this.contextRef.get(), false, this.bluetoothGattCallback);
        // A timer and its task run once, so each attempt cancels the previous timer and takes new
        // ones.
        if (this.connectTimeoutScheduler != null) this.connectTimeoutScheduler.cancel();
        this.connectTimeoutScheduler = new Timer();
        this.connectTimeoutScheduler.schedule(new TimeoutTask(), TIMEOUT_MILLI_SECOND);
    }

    /**
     * The state becomes disconnecting before the handle is closed. Cancelling the timer keeps
     * TimeoutTask from reporting an error for an attempt that was ended on purpose.
     */
    public void disconnect() {
        Log.d(LOG_TAG, "disconnect() is called...");
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectingState().setBLEConnection(this));

        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.disconnect();
            this.bluetoothGatt.close();
        }
        this.connectTimeoutScheduler.cancel();

        // Without listeners, late write results are dropped and connection errors are no longer
        // reported.
        onConnectListener = null;
        accessListener = null;
        isCharacteristicsRead = false;
        isCurrentChangingFailed = false;

        this.bluetoothGatt = null;
    }

    /**
     * Both conditions are needed: while the read chain runs, the platform already reports
     * STATE_CONNECTED but the flag is still false, so the result is false.
     */
    public boolean isConnected() {
        if (contextRef.get() == null) return false;

        BluetoothManager bluetoothManager = (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
        int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        Log.d(LOG_TAG, "isConnected() : state : " + state + ", isCharacteristicsRead : " + isCharacteristicsRead);
        return (state == BluetoothProfile.STATE_CONNECTED && isCharacteristicsRead);
    }

    /**
     * True only when GATT is connected and the cached password characteristic has the write
     * property. For example, properties 0x0A (read and write) & PROPERTY_WRITE 0x08 gives 0x08, so
     * true; 0x02 gives 0, so false.
     */
    public boolean hasAuthentication() {
        if (contextRef.get() == null) return false;

        BluetoothManager bluetoothManager = (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
        int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

        if (state != BluetoothProfile.STATE_CONNECTED) return false;

        BluetoothGattCharacteristic passCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);

        if (passCharacteristic != null) {
            if ((passCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * On success the listener also goes to btInfoHelper as its write listener. When not connected,
     * any earlier listener is dropped and false is returned.
     */
    public boolean setPeripheralAccessListener(PeripheralAccessListener accessListener) {
        Log.d(LOG_TAG, "setPeripheralAccessListener() : listener : " + accessListener);

        if (isConnected()) {
            this.accessListener = accessListener;
            btInfoHelper.setOnWriteListener(accessListener);
            return true;
        }
        this.accessListener = null;

        return false;
    }

    /**
     * The state becomes authenticating before the write, so the failure branch of
     * onCharacteristicWrite can recognise it. The outcome arrives as a notification of 1 or 2, or
     * as a failed write.
     */
    public void authenticate(String password) {
        Log.d(LOG_TAG, "authenticate() : accessListener : " + accessListener + ", peripheral : " + peripheral);

        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatingState());
        isPasswordCallbackInvoked = false;
        requestedPassword = password;

        if (isConnected() && bluetoothGatt != null) {
            BluetoothGattCharacteristic passwdCharac = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
            // The password is sent as ASCII bytes, one per character.
            byte[] passwdVal = Utils.stringToBytesASCII(password);
            passwdCharac.setValue(passwdVal);

            bluetoothGatt.writeCharacteristic(passwdCharac);
        } else {
            centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
            // The listener is held only once it was set while connected.
            if (accessListener != null) accessListener.onAuthenticatingFailed(peripheral);
        }
    }

    /**
     * Registers for notifications locally, then writes the CCC descriptor; onDescriptorWrite
     * reports when that write is done. Returns false without a client handle, or when the
     * characteristic is missing or lacks the write property. It also returns false when local
     * registration fails or there is no CCC descriptor. Otherwise it returns whether the
     * descriptor write could be started.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) return false;
        if (characteristic == null || (
                (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE
                )) {
            return false;
        }
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.d(LOG_TAG, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BluetoothUuid.CCC);

        if (clientConfig == null) {
            Log.d(LOG_TAG, "setCharacteristicNotification() : cannot find descriptor");
            return false;
        }

        if (enabled) {
            Log.d(LOG_TAG, "setCharacteristicNotification() : enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.d(LOG_TAG, "setCharacteristicNotification() : disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return bluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * Only the first half is written here; onCharacteristicWrite starts the second half once the
     * first one succeeds.
     */
    public void writeProximityUUID(String proximityUuid) {
        Log.d(LOG_TAG, "writeProximityUUID() : proximityUuid : " + proximityUuid);
        this.proximityUuid = proximityUuid;
        writeFirstProximityUuid(this.proximityUuid);
    }

    /**
     * A failure of either half is reported as CHANGE_PROXIMITY_UUID, so the caller sees one
     * change.
     */
    private void writeFirstProximityUuid(String proximityUuid) {
        Log.d(LOG_TAG, "writeFirstProximityUuid() : proximityUuid : " + proximityUuid);
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID) || bluetoothGatt == null) {
            Log.d(LOG_TAG, "writeFirstProximityUuid() : Not connected to beacon. Discarding changing proximity UUID.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        // Dashes are removed and letters lowered, so "AB12-CD34" becomes "ab12cd34" before
        // Utils.fromString converts it.
        proximityUuid = proximityUuid.replaceAll("-", "").toLowerCase();
        // The first eight of the sixteen bytes.
        byte[] proximityUUIDByte = Arrays.copyOfRange(Utils.fromString(proximityUuid), 0, 8);

        BluetoothGattCharacteristic uuidChar = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID);
        uuidChar.setValue(proximityUUIDByte);
        bluetoothGatt.writeCharacteristic(uuidChar);
    }

    /**
     * Called from onCharacteristicWrite with the stored UUID, so it repeats the normalization on
     * the same string.
     */
    public void writeSecondProximityUuid(String proximityUuid) {
        Log.d(LOG_TAG, "writeSecondProximityUuid() : proximityUuid : " + proximityUuid);
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID) || bluetoothGatt == null) {
            Log.d(LOG_TAG, "writeSecondProximityUuid() : Not connected to beacon. Discarding changing proximity UUID.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        proximityUuid = proximityUuid.replaceAll("-", "").toLowerCase();
        // The last eight of the sixteen bytes.
        byte[] proximityUUIDByte = Arrays.copyOfRange(Utils.fromString(proximityUuid), 8, 16);

        BluetoothGattCharacteristic uuidChar = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID);
        uuidChar.setValue(proximityUUIDByte);
        bluetoothGatt.writeCharacteristic(uuidChar);
    }

    /**
     * The interval is written as one UINT8 at offset 0. After a successful write, the peripheral's
     * snapshot takes btInfoHelper's interval in Hz.
     */
    public void writeAdvertisementInterval(int interval) {
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID) || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon. ");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        BluetoothGattCharacteristic advintChac = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID);
        // The platform keeps only the low eight bits for FORMAT_UINT8, so 300 is written as 44.
        advintChac.setValue(interval, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        bluetoothGatt.writeCharacteristic(advintChac);
    }

    /**
     * Written as one UINT8 as well. After a successful write, the snapshot takes btInfoHelper's TX
     * power index.
     */
    public void writeTxPower(int txIndex) {
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID) || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        // Only transmit power indices from 0 to 15 are sent, or the dBm value of a Nordic-based
        // model; anything else is rejected before any write.
        if (!DeviceInfoHelper.isNordicModel(peripheral.getModelNumber()) && (txIndex < 0 || txIndex > 15)) {
            Log.d(LOG_TAG, "Not allowed power level.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        BluetoothGattCharacteristic txChar = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID);
        // For models where the range check is skipped, a negative value keeps only its low eight
        // bits: -4 is sent as 0xFC.
        txChar.setValue(txIndex, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        bluetoothGatt.writeCharacteristic(txChar);
    }

    /**
     * Only the connection is checked here, not the characteristic. The value is narrowed to 16
     * bits by Utils before it is turned into bytes.
     */
    public void writeMajor(int major) {
        Log.d(LOG_TAG, "writeMajor() : major : " + major);

        if (!isConnected() || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon. Discarding changing major.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        major = Utils.normalize16BitUnsignedInt(major);

        BluetoothGattCharacteristic btChar = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_MAJOR_UUID);
        byte[] bMajor = Utils.intToByteArray(major);
        // The two bytes are appended as decimal numbers without a separator, so bytes 1 and 44 log
        // as "144".
        Log.d(LOG_TAG, "writeMajor() : " + bMajor[0] + bMajor[1]);
        btChar.setValue(bMajor);
        bluetoothGatt.writeCharacteristic(btChar);
    }

    /**
     * Same path as writeMajor, with the minor characteristic and CHANGE_MINOR.
     */
    public void writeMinor(int minor) {
        Log.d(LOG_TAG, "writeMinor() : minor : " + minor);

        if (!isConnected() || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon. Discarding changing minor.");
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        minor = Utils.normalize16BitUnsignedInt(minor);

        BluetoothGattCharacteristic btChar = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_MINOR_UUID);
        byte[] bMinor = Utils.intToByteArray(minor);
        btChar.setValue(bMinor);
        bluetoothGatt.writeCharacteristic(btChar);
    }

    /**
     * Works in two steps. The bytes are kept, and notification on the password characteristic is
     * enabled. When that descriptor write completes, onDescriptorWrite writes the bytes. The
     * beacon answers with a notification of 3 or 4.
     */
    public void writePassword(String password) {
        Log.d(LOG_TAG, "writePassword() is called...");
        isPasswordCallbackInvoked = false;

        if (!isConnected()) {
            accessListener.onPasswordChangingFailed(peripheral);
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
            return;
        }

        passwordByteArray = Utils.stringToBytesASCII(password);
        requestedPassword = password;
        BluetoothGattCharacteristic passwordCharac = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
        // On failure the pending bytes are cleared, so a later CCC completion cannot write this
        // password.
        if (!setCharacteristicNotification(passwordCharac, true)) {
            passwordByteArray = null;
            accessListener.onPasswordChangingFailed(peripheral);
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
        }
    }

    /**
     * Two bytes, hour then minute: 9:05 is sent as {9, 5}.
     */
    public void writeCurrentTime(Time time) {
        Log.d(LOG_TAG, "writeCurrentTime() : hour : " + time.getHour() + ", minute : " + time.getMinute());
        writeCharacteristicValue(BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID,
                new byte[] {(byte) time.getHour(), (byte) time.getMinute()}, PeripheralEvent.CHANGE_CURRENT_TIME);
    }

    /**
     * Four bytes: start hour, start minute, end hour, end minute. A sleep time from 22:30 to 06:00
     * is sent as {22, 30, 6, 0}.
     */
    public void writeSleepTime(SleepTime sleepTime) {
        Log.d(LOG_TAG, "writeSleepTime() is called...");
        writeCharacteristicValue(BluetoothUuid.IBEACON_SET_SLEEP_TIME_UUID,
                new byte[] {(byte) sleepTime.getStartTimeHour(), (byte) sleepTime.getStartTimeMinute(),
                        (byte) sleepTime.getEndTimeHour(), (byte) sleepTime.getEndTimeMinute()}, PeripheralEvent.CHANGE_SLEEP_TIME);
    }

    /**
     * String.getBytes uses the platform default charset, UTF-8 on Android, so a non-ASCII
     * character takes more than one byte.
     */
    public void writeBdName(String bdName) {
        Log.d(LOG_TAG, "writeBdName() : bdName : " + bdName);
        writeCharacteristicValue(BluetoothUuid.IBEACON_SET_BDNAME_UUID, bdName.getBytes(), PeripheralEvent.CHANGE_BDNAME);
    }

    /**
     * The mode is cast to one byte, so 258 is sent as 2.
     */
    public void writeLEDMode(int mode) {
        Log.d(LOG_TAG, "writeLEDMode() : mode : " + mode);
        writeCharacteristicValue(BluetoothUuid.IBEACON_SET_LED_MODE_UUID, new byte[] {(byte) mode}, PeripheralEvent.CHANGE_LED_MODE);
    }

    /**
     * Shared by the clock, sleep time, name and LED writes. Without a connection or the
     * characteristic the change fails with the given event code; otherwise the value is written.
     */
    private void writeCharacteristicValue(UUID uuid, byte[] value, int event) {
        // The lookup comes first and yields null when the characteristic was not cached, which the
        // check below treats as a failure.
        BluetoothGattCharacteristic btChar = btInfoHelper.getBTGattCharacteristic(uuid);

        if (!isConnected() || btChar == null || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon. Discarding change : " + event);
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(event));
            return;
        }

        btChar.setValue(value);
        bluetoothGatt.writeCharacteristic(btChar);
    }

    /**
     * The hour and minute come back through onCharacteristicRead and notifyReading.
     */
    public void readCurrentTime() {
        Log.d(LOG_TAG, "readCurrentTime() is called...");
        readCharacteristicValue(BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID, PeripheralEvent.READ_CURRENT_TIME);
    }

    /**
     * The value comes back through onCharacteristicRead as a single signed byte.
     */
    public void readMeasuredPower() {
        Log.d(LOG_TAG, "readMeasuredPower() is called...");
        readCharacteristicValue(BluetoothUuid.IBEACON_SET_MPOWER_UUID, PeripheralEvent.READ_MEASURED_POWER);
    }

    /**
     * Without a connection or the characteristic the read fails with the given event code;
     * otherwise the value comes back in onCharacteristicRead.
     */
    private void readCharacteristicValue(UUID uuid, int event) {
        // The read starts only with a connection, a cached characteristic and a client handle.
        BluetoothGattCharacteristic btChar = btInfoHelper.getBTGattCharacteristic(uuid);

        if (!isConnected() || btChar == null || bluetoothGatt == null) {
            Log.d(LOG_TAG, "Not connected to beacon. Discarding read : " + event);
            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(event));
            return;
        }

        bluetoothGatt.readCharacteristic(btChar);
    }

    /**
     * Only this callback object moves the connection forward. Each handler below reacts to one
     * kind of platform result.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // With a success status, connected starts service discovery and disconnected releases the
        // handle and reports. Other new states are ignored. Any other status goes to the current
        // state's invokeFailCallback, whatever the new state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(LOG_TAG, "onConnectionStateChange() : status : " + status + ", state : " + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(LOG_TAG, "onConnectionStateChange() : connected...");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(LOG_TAG, "onConnectionStateChange() : disconnected...");
                    // The link is gone, whichever side ended it, so the client handle is released.
                    gatt.close();
                    notifyDisconnection();
                }
            } else {
                centralStateProvider.getCurrentState().invokeFailCallback();
            }
        }

        // On success the read chain starts from the freshly cached queue. On failure the attempt
        // ends as a connection error.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(LOG_TAG, "onServicesDiscovered() : status : " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                cacheDiscoveredServices(gatt.getServices());
                readCharacteristics(gatt);
            } else {
                Log.d(LOG_TAG, "onServicesDiscovered() : status: " + status);
                notifyConnectionError();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(LOG_TAG, "onCharacteristicRead() : status : " + status);

            // Once the connect-time read chain has reached onConnected, a read is one that
            // readCurrentTime or readMeasuredPower started, and its value goes to the caller.
            if (isCharacteristicsRead) {
                notifyReading(characteristic, status);
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                readCharacteristics(gatt);
            } else {
                Log.d(LOG_TAG, "Failed to read characteristic");
                // The rest of the queue is dropped, so a later callback cannot continue a failed
                // chain.
                btGattCharacteristicList.clear();
                notifyConnectionError();
            }
        }

        // Maps the written characteristic's UUID to a change event. A single-property change then
        // returns the state to authenticated and reports to the listener. A multiple-property
        // change records the result and releases the semaphore. Unknown UUIDs are ignored.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final String characteristicUuid = characteristic.getUuid().toString();
            Log.d(LOG_TAG, "onCharacteristicWrite() : status : " + status + ", uuid : " + characteristicUuid +
                    ", accessListener : " + accessListener + ", isPasswordCallbackInvoked : " + isPasswordCallbackInvoked);

            if (accessListener == null) return;
            PeripheralChangeEvent event = null;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_MAJOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_MINOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_TXPOWER_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER);
                    // The snapshot exists only after onConnected, so it is checked for null before
                    // the update.
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setTxPowerIndex(btInfoHelper.getTxPower());
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_ADVINT_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL);
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setAdvertisementIntervalTime(btInfoHelper.getAdvertisingIntervalInHz());
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_UUID1_UUID.toString())) {
                    // the proximity UUID is written in two halves; continue with the second one
                    writeSecondProximityUuid(proximityUuid);
                    return;
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_UUID2_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_CURRENT_TIME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_SLEEP_TIME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_SLEEP_TIME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_BDNAME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_BDNAME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_LED_MODE_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_LED_MODE);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_PASS_UUID.toString())) {
                    // The completion callbacks here run only for a single password change that no
                    // notification has already reported; an authentication, or a step of a
                    // multiple change, waits for its notification. The flag is cleared afterwards
                    // for the next password operation.
                    if (!isPasswordCallbackInvoked && centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                        accessListener.onPasswordChangingCompleted(peripheral);
                        accessListener.onChangingCompleted(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                    }
                    isPasswordCallbackInvoked = false;
                    return;
                } else {
                    return;
                }

                // In any other state the result is dropped; only the TX power and interval
                // snapshot updates above remain.
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                    accessListener.onChangingCompleted(peripheral, event);
                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    isCurrentChangingFailed = false;
                    multipleChangeSemaphore.release();
                }
            } else {
                // The failure branch maps UUIDs the same way as the success branch. A failed first
                // half ends the proximity UUID change at once, because the second half is not
                // started.
                if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_MAJOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_MINOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_TXPOWER_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_ADVINT_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_UUID1_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_UUID2_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_CURRENT_TIME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_SLEEP_TIME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_SLEEP_TIME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_BDNAME_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_BDNAME);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_LED_MODE_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_LED_MODE);
                } else if (characteristicUuid.equals(BluetoothUuid.IBEACON_SET_PASS_UUID.toString())) {
                    // A failed authentication write fails the authentication, as a wrong password
                    // does. On a failed password write that no notification has already answered,
                    // the connection is also dropped.
                    if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatingState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
                        accessListener.onAuthenticatingFailed(peripheral);
                    } else if (!isPasswordCallbackInvoked) {
                        accessListener.onPasswordChangingFailed(peripheral);
                        accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                        disconnect();
                    }
                    isPasswordCallbackInvoked = false;
                    return;
                } else {
                    return;
                }

                // A failed step of a multiple change still releases the semaphore, so the waiting
                // side goes on and then reads changeFailed.
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                    accessListener.onChangingFailed(peripheral, event);
                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    isCurrentChangingFailed = true;
                    multipleChangeSemaphore.release();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(LOG_TAG, "onCharacteristicChanged() : uuid : " + characteristic.getService().getUuid().toString());

            if (BluetoothUuid.IBEACON_SET_PASS_UUID.toString().equals(characteristic.getUuid().toString())) {
                byte[] passData = characteristic.getValue();
                Log.d(LOG_TAG, "onCharacteristicChanged() : uuid : " + characteristic.getService().getUuid().toString() + ", data[0] : " + passData[0]);
                if (passData[0] == 1) {
                    isPasswordCallbackInvoked = true;
                    // The password is taken as current only on the beacon's acceptance, never when
                    // it is written.
                    password = requestedPassword;
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                    accessListener.onAuthenticatingCompleted(peripheral);
                } else if (passData[0] == 2) {
                    isPasswordCallbackInvoked = true;
                    centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
                    accessListener.onAuthenticatingFailed(peripheral);
                } else if (passData[0] == 3) {
                    isPasswordCallbackInvoked = true;
                    password = requestedPassword;
                    // A single change reports to the listener. A multiple change sets the flag and
                    // releases the semaphore for the waiting step.
                    if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                        accessListener.onPasswordChangingCompleted(peripheral);
                        accessListener.onChangingCompleted(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                        isCurrentChangingFailed = false;
                        multipleChangeSemaphore.release();
                    }
                } else if (passData[0] == 4) {
                    isPasswordCallbackInvoked = true;
                    if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                        accessListener.onPasswordChangingFailed(peripheral);
                        accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                        isCurrentChangingFailed = true;
                        multipleChangeSemaphore.release();
                    }
                }
            }
        }

        // Only a successful CCC write continues anything. A failed descriptor write is not acted
        // on here; during connect, TimeoutTask then ends the attempt.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(LOG_TAG, "onDescriptorWrite() : status:" + status + ", uuid : " + descriptor.getUuid().toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().toString().equals(BluetoothUuid.CCC.toString())) {
                    Log.d(LOG_TAG, "onDescriptorWrite() : descriptor is CCC ");
                    // No pending password means this write came from the end of the read chain, so
                    // the connection is complete.
                    if (passwordByteArray == null) {
                        onConnected();
                    } else if (passwordByteArray != null) {
                        BluetoothGattCharacteristic passwdCharac = btInfoHelper.getBTGattCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
                        passwdCharac.setValue(passwordByteArray);
                        if (bluetoothGatt != null) bluetoothGatt.writeCharacteristic(passwdCharac);
                        // Cleared after the write is started, so each pending password is written
                        // once.
                        passwordByteArray = null;
                    }
                } else {
                    Log.d(LOG_TAG, "onDescriptorWrite() : descriptor isn't CCC ");
                }
            }
        }
    };

    /**
     * Reports a read the caller started: the current time as hour and minute, the measured power
     * in signed dBm. As a finished change does, a single read returns the state to authenticated.
     */
    private void notifyReading(BluetoothGattCharacteristic characteristic, int status) {
        // Any UUID other than the current time is treated as the measured power read.
        boolean isCurrentTime = BluetoothUuid.IBEACON_SET_CURRENT_TIME_UUID.equals(characteristic.getUuid());
        PeripheralEvent event = PeripheralEvent.createEvent(isCurrentTime ? PeripheralEvent.READ_CURRENT_TIME : PeripheralEvent.READ_MEASURED_POWER);
        Log.d(LOG_TAG, "notifyReading() : event : " + event + ", status : " + status);

        // The state is reset before the listener check, so it returns to authenticated even with
        // no listener.
        if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
        }
        if (accessListener == null) return;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            accessListener.onReadingFailed(peripheral, event);
            return;
        }

        byte[] value = characteristic.getValue();
        // The current time {9, 5} becomes "09:05". The measured power byte is signed, so 0xC5
        // becomes "-59".
        event.setValue(isCurrentTime ? String.format("%02d:%02d", value[0], value[1]) : String.valueOf(value[0]));
        accessListener.onReadingCompleted(peripheral, event);
    }

    /**
     * Runs on the Timer's own thread 30 s after connect. It acts only if the read chain has not
     * reached onConnected, closing the handle and reporting a connection error.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Timeout while authenticating");

            if (!isCharacteristicsRead) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
                notifyConnectionError();
            }
        }
    }

    /**
     * Used when discovery fails, when a connect-time read fails and on timeout. Cancelling an
     * already cancelled timer does nothing, so repeated calls are harmless there.
     */
    public void notifyConnectionError() {
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState());
        connectTimeoutScheduler.cancel();
        if (onConnectListener != null) onConnectListener.onError(peripheral);
    }

    /**
     * Fails the running step of a multiple change, as a write the beacon refuses does, so that
     * the commit or rollback waiting for it goes on.
     */
    public void notifyMultipleChangeFailed() {
        isCurrentChangingFailed = true;
        multipleChangeSemaphore.release();
    }

    /**
     * Reached from onConnectionStateChange after the handle is closed.
     */
    public void notifyDisconnection() {
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState());
        if (onConnectListener != null) onConnectListener.onDisconnected(peripheral);
    }

    /**
     * Both helpers cache the same service list. The queue is rebuilt with btInfoHelper's
     * characteristics first, so those are read before the device information ones.
     */
    private void cacheDiscoveredServices(List<BluetoothGattService> services) {
        Log.d(LOG_TAG, "cacheDiscoveredServices() : services : " + services);

        btInfoHelper.cacheBTGattCharacteristic(services);
        deviceInfoHelper.cacheBTGattCharacteristic(services);

        btGattCharacteristicList.clear();

        btGattCharacteristicList.addAll(btInfoHelper.getAvailableCharacteristics());
        btGattCharacteristicList.addAll(deviceInfoHelper.getAvailableCharacteristics());
    }

    /**
     * Only one read is in flight at a time, because the next one starts from the previous read's
     * callback. When the queue is empty and the handle still exists, a writable password
     * characteristic gets notification enabled. onDescriptorWrite then calls onConnected;
     * otherwise onConnected runs now.
     */
    private void readCharacteristics(BluetoothGatt gatt) {
        Log.d(LOG_TAG, "readCharacteristics() is called...");

        if (!btGattCharacteristicList.isEmpty()) {
            BluetoothGattCharacteristic characteristic = btGattCharacteristicList.poll();
            gatt.readCharacteristic(characteristic);
        } else if (bluetoothGatt != null) {
            if (hasAuthentication()) {
                BluetoothGattCharacteristic passwordCharac = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
                setCharacteristicNotification(passwordCharac, true);
            } else {
                onConnected();
            }
        }
    }

    /**
     * Cancelling the timer first keeps TimeoutTask from ending a connection that has completed.
     * The flag is set before the listener runs, so isConnected, and thus
     * setPeripheralAccessListener, succeeds inside onConnected.
     */
    private void onConnected() {
        Log.d(LOG_TAG, "onConnected() is called...");
        connectTimeoutScheduler.cancel();
        isCharacteristicsRead = true;
        boolean needAuthentication = false;

        if (hasAuthentication()) {
            needAuthentication = true;
        }

        // A beacon with a writable password characteristic starts in the connected state and needs
        // authenticate. Otherwise it goes straight to authenticated.
        if (needAuthentication) {
            centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
        } else {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
        }

        this.peripheral.setModelNumber(deviceInfoHelper.getModelNumber());
        // The model flag is set on btInfoHelper before the snapshot is built from it.
        btInfoHelper.setNordicBased(DeviceInfoHelper.isNordicModel(deviceInfoHelper.getModelNumber()));
        this.peripheral.setCharacteristics(new Peripheral.Characteristics(btInfoHelper, deviceInfoHelper));
        this.peripheral.setNeedAuthentication(needAuthentication ? Peripheral.AUTH_NEED_AUTHENTICATION : Peripheral.AUTH_DONT_NEED_AUTHENTICATION);

        onConnectListener.onConnected(this.peripheral, needAuthentication);
    }

    public BluetoothGattWriter getWriter() {
        return this.writer;
    }

    public Peripheral getCurrentPeripheral() {
        return this.peripheral;
    }

    @Override
    public CentralStateProvider getCentralStateProvider() {
        return centralStateProvider;
    }

    /**
     * Null until setBinarySemaphore has been called.
     */
    @Override
    public Semaphore getBinarySemaphore() {
        return multipleChangeSemaphore;
    }

    @Override
    public void setBinarySemaphore(Semaphore latch) {
        this.multipleChangeSemaphore = latch;
    }

    @Override
    public Peripheral getPeripheral() {
        return getCurrentPeripheral();
    }

    /**
     * Null until the beacon has accepted a password with a notification of 1 or 3.
     */
    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean changeFailed() {
        Log.d(LOG_TAG, "changeFailed() : isCurrentChangingFailed : " + isCurrentChangingFailed);
        return isCurrentChangingFailed;
    }

    /**
     * Clears the failure flag of the last multiple-change step, so a new run of steps starts from
     * no failure.
     */
    @Override
    public void resetChangeFailFlag() {
        Log.d(LOG_TAG, "resetChangeFailFlag() is called...");
        isCurrentChangingFailed = false;
    }
}
