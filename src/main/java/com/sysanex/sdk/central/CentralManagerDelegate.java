package com.sysanex.sdk.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;
import com.sysanex.sdk.central.task.ConnectTask;
import com.sysanex.sdk.central.task.DisconnectTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Interface definition of a capability handler viz. Scanning and Connection
 * between Peripheral.
 *
 */
public final class CentralManagerDelegate implements Central, CentralStateProvider {

    /** LOG_TAG is a tag to print log for debug.  */
    private final String LOG_TAG = CentralManagerDelegate.class.getSimpleName();

    /** CORE_THREAD_POOL_SIZE is a number of pool size of threads which will be scheduled tasks in queue. */
    private final int CORE_THREAD_POOL_SIZE = 5;

    /** TASK_DELAY_TIME is a delay time for tasks(e.g. disconnect) scheduled. */
    private final int TASK_DELAY_TIME = 500;

    /** cacheSize is the maximum size of the {@link LruCache}. */
    private final int cacheSize = 1024 * 1024 * 2;

    /** MIN_SCAN_RECORD_LENGTH is the number of advertisement bytes read when building a {@link Peripheral}. */
    private static final int MIN_SCAN_RECORD_LENGTH = 30;

    /**
     * WeakReference is a reference use as a weak reference to the context of the caller.
     */
    private WeakReference<Context> contextRef;

    /**
     * WeakReference is a reference use as a weak reference to the BluetoothAdapter to search ble device.
     */
    private WeakReference<BluetoothAdapter> btAdapterRef;

    /**
     * bleConnection is a connection instance between peripherals.
     */
    private BLEConnection bleConnection;

    /**
     * Executor service to perform task in background connecting peripheral.
     */
    private ScheduledExecutorService executorService;

    /**
     * listener is listener to notify discovered peripheral.
     */
    private PeripheralScanListener peripheralScanListener;

    /**
     * This is true only while this delegate turned Bluetooth on itself. stopScanning() then turns
     * the adapter off again.
     */
    private boolean forceBTOn;

    /**
     * peripheralCache is a cache for findable peripherals in vicinity.
     */
    private LruCache<String, Peripheral> peripheralCache = new LruCache<>(cacheSize);

    /**
     * leScanCallback is a callback for {@link BluetoothDevice}.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(LOG_TAG, "onLeScan() : device : " + device.getName());

            // getPeripheralFromLeScan reads scanRecord up to index 29, so records shorter than 30
            // bytes are dropped here to avoid an out-of-range read.
            if (scanRecord == null || scanRecord.length < MIN_SCAN_RECORD_LENGTH) {
                Log.d(LOG_TAG, "onLeScan() : scan record too short, ignored");
                return;
            }

            // The cache is keyed by device address. A device that changes its advertised values
            // keeps the same Peripheral object, and observers are notified of the change.
            Peripheral peripheral = peripheralCache.get(device.getAddress());

            // Update Peripheral information if it's already detected Peripheral.
            if (peripheral == null) {
                Log.d(LOG_TAG, "onLeScan() : cache not hit!!!");

                peripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
                peripheralCache.put(device.getAddress(), peripheral);
            } else {
                Log.d(LOG_TAG, "onLeScan() : cache hit!!!");

                // A temporary Peripheral is parsed only to copy its fields onto the cached
                // instance, so references held by listeners and observers stay valid.
                Peripheral tempPeripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
                peripheral.setBdName(device.getName());
                peripheral.setMinor(tempPeripheral.getMinor());
                peripheral.setMajor(tempPeripheral.getMajor());
                peripheral.setMeasuredPower(tempPeripheral.getMeasuredPower());
                peripheral.setDistance(tempPeripheral.getDistance());
                peripheral.setRssi(rssi);
                peripheral.setScanRecord(scanRecord);
                peripheral.setProximityUUID(tempPeripheral.getProximityUUID());
                peripheral.setProximity(tempPeripheral.getProximity());
                peripheral.updateObservers();
            }

            // callback to listener discovered peripheral.
            if (peripheralScanListener != null) {
                peripheralScanListener.onPeripheralScan(CentralManagerDelegate.this, peripheral);
            }
        }
    };

    public CentralManagerDelegate(Context context) {
        // Set weak reference of Context and BluetoothAdapter.
        contextRef = new WeakReference<>(context);
        // This holds the process-wide default adapter. If the device has no Bluetooth it is null,
        // and the scan methods then do nothing.
        btAdapterRef = new WeakReference<>(BluetoothAdapter.getDefaultAdapter());
        setStates();
    }

    // State
    private ConnectingState connectingState;
    private ConnectedState connectedState;
    private DisconnectingState disconnectingState;
    private DisconnectedState disconnectedState;
    private AuthenticatingState authenticatingState;
    private AuthenticatedState authenticatedState;
    private ChangingMultiplePropertyState changingMultiplePropertyState;
    private ChangingSinglePropertyState changingSinglePropertyState;

    private CentralState currentState;

    private void setStates() {
        if (connectingState == null) {
            connectingState = new ConnectingState();
        }

        if (connectedState == null) {
            connectedState = new ConnectedState();
        }

        if (disconnectingState == null) {
            disconnectingState = new DisconnectingState();
        }

        if (disconnectedState == null) {
            disconnectedState = new DisconnectedState();
        }

        if (authenticatingState == null) {
            authenticatingState = new AuthenticatingState();
        }

        if (authenticatedState == null) {
            authenticatedState = new AuthenticatedState();
        }

        if (changingMultiplePropertyState == null) {
            changingMultiplePropertyState = new ChangingMultiplePropertyState();
        }

        if (changingSinglePropertyState == null) {
            changingSinglePropertyState = new ChangingSinglePropertyState();
        }

        // A new delegate always starts in the disconnected state.
        if (currentState == null) {
            currentState = disconnectedState;
        }
    }

    @Override
    public void setPeripheralScanListener(PeripheralScanListener listener) {
        peripheralScanListener = listener;
    }

    @Override
    public void startScanning() {
        Log.d(LOG_TAG, "startScanning() : btAdapter : " + btAdapterRef.get() + ", context : " + contextRef.get());

        if (peripheralScanListener == null) {
            throw new IllegalStateException("PeripheralScanListener must be configured for further " +
                    "progress...");
        }

        // This plain start never forces Bluetooth on, and it clears any earlier force flag. A
        // later stopScanning() will therefore not turn the adapter off.
        forceBTOn = false;
        // Any running classic discovery or earlier LE scan with the same callback is stopped
        // before the new LE scan starts.
        stopBTFunction();

        if (btAdapterRef.get() != null) {
            btAdapterRef.get().startLeScan(leScanCallback);
        }
    }

    @Override
    public void startScanning(boolean forceBTOn) {
        Log.d(LOG_TAG, "startScanning(boolean) : btAdapter : " + btAdapterRef.get() + ", context : " + contextRef.get());

        if (peripheralScanListener == null) {
            throw new IllegalStateException("PeripheralScanListener must be configured for further " +
                    "progress...");
        }

        // Only turnOnBT() sets this flag, with the result of enable(), so it is true only while
        // this delegate has turned the adapter on; a start that does not force clears it.
        if (!forceBTOn) {
            this.forceBTOn = false;
        }

        // Used as a application level setting for the BT ON. Mostly, it used for background service or so.
        if (forceBTOn) {
            turnOnBT();
        }

        stopBTFunction();

        if (btAdapterRef.get() != null) {
            btAdapterRef.get().startLeScan(leScanCallback);
        }
    }

    @Override
    public void stopScanning() {
        Log.d(LOG_TAG, "stopScanning() is called...");

        if (forceBTOn) {
            // This turns off Bluetooth for the whole device, not just this app; the flag is set
            // only when this delegate turned it on.
            btAdapterRef.get().disable();
            forceBTOn = false;
        }

        stopBTFunction();
    }

    /**
     * Stop BLE scanning
     */
    private void stopBTFunction() {
        Log.d(LOG_TAG, "stopBTFunction() is called...");

        if (isDiscovering()) {
            if (btAdapterRef.get() != null) {
                btAdapterRef.get().cancelDiscovery();
            }
        }
        if (btAdapterRef.get() != null) {
            btAdapterRef.get().stopLeScan(leScanCallback);
        }
    }

    @Override
    public void close() {
        Log.d(LOG_TAG, "close() is called...");

        stopScanning();

        peripheralScanListener = null;

        if (btAdapterRef.get() != null) {
            Log.d(LOG_TAG, "_btAdapter.stopLeScan()");
            btAdapterRef.get().stopLeScan(leScanCallback);
        }

        shutdownExecutorService();
    }

    private void shutdownExecutorService() {
        Log.d(LOG_TAG, "shutdownExecutorService() is called...");

        if (executorService != null) {
            executorService.shutdown();

            try {
                // Each wait can block the calling thread for up to 30 seconds, and close,
                // disconnect and disconnectWithDelay all call this.
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }

                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    Log.d(LOG_TAG, "ExecutorService did not terminate");
                }
            } catch (InterruptedException ie) {
                executorService.shutdownNow();
                // The interrupt flag is restored so callers can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * If the bluetooth service is stopped, make it starting bluetooth; if BT was enabled it returns immediately.
     *
     * @return true if BT is enabled or enabling has been started, false otherwise.
     */
    private boolean turnOnBT() {
        Log.d(LOG_TAG, "turnOnBT() is called...");

        if (btAdapterRef.get() != null) {
            if (btAdapterRef.get().isEnabled()) {
                return true;
            }

            // enable() only starts turning the adapter on. The LE scan that follows may start
            // before the adapter is ready.
            forceBTOn = btAdapterRef.get().enable();
            return forceBTOn;

        }

        return false;
    }

    /**
     * Returns true if BT is searching devices.
     *
     * @return default : false
     */
    private boolean isDiscovering() {
        if (btAdapterRef.get() != null && btAdapterRef.get().isDiscovering()) {
            return true;
        }

        return false;
    }

    /**
     * These are the first nine advertisement bytes that a record must match exactly to be flagged
     * as iBeacon.
     */
    private final byte[] iBeaconPrefix = {
            (byte) 0x02,
            (byte) 0x01,
            (byte) 0x06,
            (byte) 0x1A,
            (byte) 0xFF,
            (byte) 0x4C,
            (byte) 0x00,
            (byte) 0x02,
            (byte) 0x15
    };

    private boolean isIBeacon(byte[] scanRecord) {
        if (scanRecord == null) {
            return false;
        }

        boolean isBeacon = true;

        int length = iBeaconPrefix.length;
        // Records shorter than the prefix are rejected before the loop, so the loop never reads
        // past the end.
        if (scanRecord.length < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (scanRecord[i] != iBeaconPrefix[i]) {
                isBeacon = false;
                break;
            }
        }

        return isBeacon;
    }

    /**
     * Create a new object of Peripheral.
     *
     * @param device     represents a Bluetooth LE device.
     * @param rssi       representing the RSSI of the remote device.
     * @param scanRecord the content of the advertisement record offered by the remote device.
     * @return Peripheral new object of Peripheral found.
     */
    private Peripheral getPeripheralFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String scanRecordAsHex = Utils.toString(scanRecord);
        Log.d(LOG_TAG, "getPeripheralFromLeScan() : rssi : " + rssi + ", scanRecord : " + scanRecord.toString() +
                ", scanRecordAsHex : " + scanRecordAsHex + ", addr : " + device.getAddress());

        // The slices cover hex characters 18 to 49, which are bytes 9 to 24 laid out as
        // 8-4-4-4-12. This assumes Utils.toString gives two hex characters per byte with no
        // separators.
        String proximityUUID = String.format("%s-%s-%s-%s-%s",
                scanRecordAsHex.substring(18, 26),
                scanRecordAsHex.substring(26, 30),
                scanRecordAsHex.substring(30, 34),
                scanRecordAsHex.substring(34, 38),
                scanRecordAsHex.substring(38, 50));
        // Major is big-endian across bytes 25 and 26, for example 0x01 and 0x02 give 258.
        int major = (Utils.unsignedByteToInt(scanRecord[25]) * 256) + Utils.unsignedByteToInt(scanRecord[26]);
        int minor = (Utils.unsignedByteToInt(scanRecord[27]) * 256) + Utils.unsignedByteToInt(scanRecord[28]);
        // The byte is kept signed, so 0xC5 reads as -59.
        int measuredPower = scanRecord[29];  // measured power

        double distance = Utils.getDistance(rssi, measuredPower);

        boolean iBeacon = isIBeacon(scanRecord);

        Proximity proximity;
        // A negative distance from Utils.getDistance is treated as unknown. Up to 0.5 counts as
        // Immediate, up to 3.0 as Near, and anything further as Far.
        if (distance < 0) {
            proximity = Proximity.Unknown;
        } else if (distance >= 0.0 && distance <= 0.5) {
            proximity = Proximity.Immediate;
        } else if (distance > 0.5 && distance <= 3.0) {
            proximity = Proximity.Near;
        } else {
            proximity = Proximity.Far;
        }

        Log.d(LOG_TAG, "proximityUUID:" + proximityUUID + ", major:" + major + ", minor:" + minor +
                ", measuredPower:" + measuredPower + ", proximity:" + proximity + ", iBeacon : " + iBeacon);

        return new Peripheral(device, proximityUUID, device.getName(), device.getAddress(), major, minor,
                measuredPower, rssi, proximity, scanRecord, System.currentTimeMillis(), distance, iBeacon);
    }

    @Override
    public boolean connect(Peripheral peripheral, OnConnectListener listener) {
        /*
		 * executorService won't be started when the application starts. It will be started when connect() is called, and will be finished when disconnect() is called.
		 */
        if (bleConnection == null) {
            executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());
            bleConnection = new BLEConnection(contextRef.get(), peripheral, listener, executorService, this);
            bleConnection.connect();
            currentState = connectingState.setBLEConnection(bleConnection);
        } else {
            // On reconnect, disconnect() shuts down the previous connection's pool, so the new
            // pool is created after it.
            disconnect();
            executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());
            bleConnection = new BLEConnection(contextRef.get(), peripheral, listener, executorService, this);
            bleConnection.connect();
            currentState = connectingState.setBLEConnection(bleConnection);
        }

        return true;
    }

    @Override
    public void disconnect() {
        // The state becomes disconnecting even when there is no connection. Nothing shown here
        // moves it on to disconnected.
        currentState = disconnectingState;

        if (bleConnection != null) {
            bleConnection.disconnect();
        }

        shutdownExecutorService();
    }

    @Override
    public BluetoothGattWriter getBluetoothGattWriter() {
        if (bleConnection == null) {
            return null;
        } else {
            return bleConnection.getWriter();
        }
    }

    @Override
    public boolean isConnected() {
        Log.d(LOG_TAG, "isConnected() : bleConnection : " + bleConnection);

        if (bleConnection == null) {
            return false;
        }

        return bleConnection.isConnected();
    }

    @Override
    public Peripheral getPeripheral(String bdAddress) {
        if (peripheralCache != null) {
            return peripheralCache.get(bdAddress);
        }

        return null;
    }

    private ConnectTask.OnConnectListener taskOnConnectListener = new ConnectTask.OnConnectListener() {
        @Override
        public void onConnected(BLEConnection bleCon) {
            // The delayed connect stores its connection only through this callback. Until the task
            // runs, bleConnection still holds the previous connection, or null.
            bleConnection = bleCon;
        }
    };

    @Override
    public boolean connectWithDelay(Peripheral peripheral, OnConnectListener listener) {
        Log.d(LOG_TAG, "connectDelayed() : peripheral : " + peripheral + ", listener : " + listener);
		/*
		 * executorService won't be started when the application starts. It will be started when connect() is called, and will be finished when disconnect() is called.
		 */
        shutdownExecutorService();
        executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());

        try {
            // Any NullPointerException raised while building the task, such as from a null
            // context, is caught below and reported as false.
            ConnectTask connectTask = new ConnectTask(bleConnection, contextRef.get(), peripheral, listener, executorService, this);
            connectTask.setOnConnectListener(taskOnConnectListener);

            executorService.schedule(connectTask, TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ree) {
            Log.e(LOG_TAG, "connectDelayed() : exception : " + ree.getMessage());

            return false;
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, "connectDelayed() : exception : " + npe.getMessage());

            return false;
        }

        return true;
    }

    @Override
    public void disconnectWithDelay() {
        Log.d(LOG_TAG, "disconnectDelayed() is called...");

        try {
            // The task is scheduled and then the pool is shut down right away. shutdown() still
            // lets delayed tasks run by default, but the caller then blocks for up to 500 ms while
            // waiting.
            executorService.schedule(new DisconnectTask(bleConnection), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ree) {
            Log.d(LOG_TAG, "disconnectDelayed() : exception : " + ree.getMessage());
        } catch (NullPointerException npe) {
            Log.d(LOG_TAG, "disconnectDelayed() : exception : " + npe.getMessage());
        }

        shutdownExecutorService();
    }

    @Override
    public CentralState getCurrentState() {
        return this.currentState;
    }

    @Override
    public void setCurrentState(CentralState state) {
        this.currentState = state;
    }

    @Override
    public ChangingMultiplePropertyState getChangingMultiplePropertyState() {
        return this.changingMultiplePropertyState;
    }

    @Override
    public ChangingSinglePropertyState getChangingSinglePropertyState() {
        return this.changingSinglePropertyState;
    }

    @Override
    public ConnectingState getConnectingState() {
        return this.connectingState;
    }

    @Override
    public ConnectedState getConnectedState() {
        return this.connectedState;
    }

    @Override
    public DisconnectingState getDisconnectingState() {
        return this.disconnectingState;
    }

    @Override
    public DisconnectedState getDisconnectedState() {
        return this.disconnectedState;
    }

    @Override
    public AuthenticatingState getAuthenticatingState() {
        return this.authenticatingState;
    }

    @Override
    public AuthenticatedState getAuthenticatedState() {
        return this.authenticatedState;
    }
}
