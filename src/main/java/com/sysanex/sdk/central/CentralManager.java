package com.sysanex.sdk.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;

import java.lang.ref.WeakReference;

/**
 * CentralManager makes an application be able to find the nearby {@link com.sysanex.sdk.peripheral.Peripheral}s
 * and provides manipulating functionalities.
 *
 */
public final class CentralManager {

    /**
     * Each instance's log tag is built from the class name, so every CentralManager logs under the
     * same tag.
     */
    private final String LOG_TAG = CentralManager.class.getSimpleName();
    /**
     * The field is volatile so the null check done outside the lock sees a fully built instance
     * once another thread has published it.
     */
    private static volatile CentralManager instance;
    private WeakReference<Context> contextRef;
    private WeakReference<PeripheralScanListener> scanListenerRef;
    private Central managerDelegate;
    private boolean isScanning;

    /**
     * This overload stores the context and builds the delegate at once, so it needs no later
     * init(). If the singleton already exists, the context passed here is ignored.
     */
    @Deprecated
    public synchronized static CentralManager getInstance(Context context) {
        if (instance == null) {

            synchronized (CentralManager.class) {
                if (instance == null) {
                    instance = new CentralManager(context);
                }
            }
        }

        return instance;
    }

    @Deprecated
    private CentralManager(Context context) {
        Log.d(LOG_TAG, "constructor() is called...");
        contextRef = new WeakReference<>(context);
        internalInit();
    }

    /**
     * This overload creates an instance that has no context and no delegate. init() must be called
     * before scanning, connecting or BLE checks. Until then, methods that read contextRef will
     * throw a NullPointerException.
     */
    public synchronized static CentralManager getInstance() {
        if (instance == null) {

            synchronized (CentralManager.class) {
                if (instance == null) {
                    instance = new CentralManager();
                }
            }
        }

        return instance;
    }

    private CentralManager() {
    }

    /**
     * The initialization of {@linkplain CentralManager} must be performed before instantiating {@link Peripheral}s and
     * endeavoring any further progresses.
     *
     * @param context Context must be instance of your Application.
     */
    public synchronized void init(Context context) {
        // Only a weak reference is kept. If the given context is collected, the context-dependent
        // calls fall back to false, null or onError.
        contextRef = new WeakReference<>(context);
        internalInit();
    }

    /**
     * The delegate is only replaced when the context is still reachable. A second init() call
     * builds a new delegate, and the previous delegate's scan listener and connection are dropped
     * without being closed.
     */
    private void internalInit() {
        // context check
        if (contextRef.get() == null) {
            return;
        }

        managerDelegate = new CentralManagerDelegate(contextRef.get());
    }

    /**
     * When Received BLE packets from {@link Peripheral}s, it would be passed to user with call of
     * {@link com.sysanex.sdk.peripheral.PeripheralScanListener#onPeripheralScan(Central, Peripheral)} method.
     *
     * @param listener {@link PeripheralScanListener} response to scan packet from BLE {@link Peripheral}s nearby.
     */
    public synchronized void setPeripheralScanListener(PeripheralScanListener listener) {
        // The listener is held weakly here, so the caller must keep a strong reference to it.
        // startScanning() checks this weak copy and refuses to start once it has been collected.
        scanListenerRef = new WeakReference<>(listener);
        if (managerDelegate != null) {
            managerDelegate.setPeripheralScanListener(listener);
        } else {
            throw new IllegalStateException("managerDelegate is null");
        }
    }

    /**
     * Start for scanning BLE Devices.
     *
     * @return if the scan was successful or not
     */
    public synchronized boolean startScanning() {
        // This check runs before the isScanning shortcut, so even a repeat call fails once the
        // listener has been collected.
        if (scanListenerRef == null || scanListenerRef.get() == null) {
            throw new IllegalStateException("PeripheralSca " +
                    "nListener is null. It must be set ahead of further progress...");
        }

        if (isScanning) {
            return true;
        }

        try {
            // With no delegate, nothing is scanned but isScanning still becomes true and the
            // method returns true.
            if (managerDelegate != null) {
                managerDelegate.startScanning();
            }
        } catch (Exception e) {
            // If the delegate throws, the exception is swallowed and isScanning stays false, so a
            // later call retries the start.
            Log.d(LOG_TAG, "startScanning() : exception : " + e.getMessage());
            return false;
        }

        isScanning = true;
        return true;
    }

    /**
     * Stop scanning BLE Devices
     */
    public synchronized void stopScanning() {
        // The flag is cleared before the delegate call, so the manager reports not scanning even
        // if stopping fails.
        isScanning = false;

        if (managerDelegate != null) {
            managerDelegate.stopScanning();
        }
    }

    /**
     * Indicates whether or not BLE Device scanning is being performed.
     *
     * @return true if BLE Device scanning is being performed, false otherwise.
     */
    public synchronized boolean isScanning() {
        return this.isScanning;
    }

    /**
     * Destroy task(scanning, listener, etc) of {@linkplain CentralManager}
     */
    public synchronized void close() {
        // The scan stops here, so a later startScanning() starts it again.
        isScanning = false;
        try {
            if (managerDelegate != null) {
                managerDelegate.close();
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "destroy() : exception : " + e.getMessage());
        }
    }

    /**
     * Identify whether BLE is supported or not.
     *
     * @return true if BLE is supported, false otherwise.
     */
    public synchronized boolean isBLESupported() {
        Log.d(LOG_TAG, "isBLESupported() : context : " + contextRef.get());
        if (contextRef.get() == null) {
            return false;
        }

        return contextRef.get().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Identify whether BLE is enabled or not.
     *
     * @return true if BLE is enabled, false otherwise.
     */
    public synchronized boolean isBluetoothEnabled() {
        // The permission check comes first, so a missing BLUETOOTH or BLUETOOTH_ADMIN grant
        // reports false even when the adapter is on.
        if (!checkPermissionsAndService()) {
            Log.d(LOG_TAG, "isBluetoothEnabled() : AndroidManifest.xml does not contain " +
                    "android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN " +
                    "permissions. BeaconService may be also not " +
                    "declared in AndroidManifest.xml.");
            return false;
        }

        if (contextRef.get() == null) {
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) contextRef.get()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter btAdapter = bluetoothManager.getAdapter();

        return (btAdapter != null && btAdapter.isEnabled());
    }

    private boolean checkPermissionsAndService() {
        if (contextRef.get() == null) {
            return false;
        }

        Context context = contextRef.get();
        PackageManager pm = contextRef.get().getPackageManager();
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted to the app's own package. If either
        // is missing, the result is false.
        final int result1 = pm.checkPermission(android.Manifest.permission.BLUETOOTH,
                context.getPackageName());
        final int result2 = pm.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN,
                context.getPackageName());

        return (result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Start to connect {@link Peripheral} for further relationship.
     *
     * @param peripheral Peripheral which is need to connect.
     * @param listener   {@link OnConnectListener} which is response the result of try to connect.
     */
    public synchronized void connect(Peripheral peripheral, OnConnectListener listener) {
        Log.d(LOG_TAG, "connect() : peripheral " + peripheral + ", listener : " + listener);

        // There is no return after this error callback. With a null context, control falls through
        // to the delegate check, so the listener can be notified twice, or the connection can
        // still go ahead. The listener must be non-null.
        if (contextRef.get() == null) {
            listener.onError(peripheral);
        }

        if (managerDelegate == null) {
            listener.onError(peripheral);
        } else {
            managerDelegate.connect(peripheral, listener);
        }
    }

    /**
     * Disconnect the connection from {@linkplain Peripheral}.
     */
    public synchronized void disconnect() {
        Log.d(LOG_TAG, "disconnect() is called...");

        if (managerDelegate != null) {
            managerDelegate.disconnect();
        }
    }

    /**
     * Start to connect {@link Peripheral} after a short delay.
     *
     * @param peripheral Peripheral which is need to connect.
     * @param listener   {@link OnConnectListener} which is response the result of try to connect.
     */
    public synchronized void connectWithDelay(Peripheral peripheral, OnConnectListener listener) {
        Log.d(LOG_TAG, "connectWithDelay() : peripheral " + peripheral + ", listener : " + listener);

        // As in connect(), control falls through after onError, so a null context does not stop
        // the delayed connect.
        if (contextRef.get() == null) {
            listener.onError(peripheral);
        }

        if (managerDelegate == null) {
            listener.onError(peripheral);
        } else {
            managerDelegate.connectWithDelay(peripheral, listener);
        }
    }

    public synchronized void disconnectWithDelay() {
        Log.d(LOG_TAG, "disconnectWithDelay() is called...");

        if (managerDelegate != null) {
            managerDelegate.disconnectWithDelay();
        }
    }

    /**
     * Provides writer to pierce commands into Peripheral.
     *
     * @return BluetoothGattWriter the way to write any commands to Peripheral.
     */
    public synchronized BluetoothGattWriter getBluetoothGattWriter() {
        if (managerDelegate == null) {
            return null;
        } else {
            return managerDelegate.getBluetoothGattWriter();
        }
    }

    /**
     * This is false with no context, with no delegate, or when the delegate reports no connection.
     */
    public synchronized boolean isConnected() {
        if (contextRef.get() == null) {
            return false;
        }

        if (managerDelegate == null) {
            return false;
        }

        return managerDelegate.isConnected();
    }

    /**
     * The lookup comes from the delegate's scan cache by device address. It returns null for
     * addresses not seen in a scan or already evicted.
     */
    public synchronized Peripheral getPeripheral(String bdAddress) {
        Log.d(LOG_TAG, "getPeripheral() : BD ADDRESS : " + bdAddress);

        if (contextRef.get() == null) {
            return null;
        }

        if (managerDelegate != null) {
            return managerDelegate.getPeripheral(bdAddress);
        }

        return null;
    }
}
