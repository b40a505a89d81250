package com.sysanex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.Central;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.stub.StandInBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's part: its context on a device with BLE, the Bluetooth grants its manifest gives, the
 * adapter on, and the SDK initialised; a stand-in beacon nearby; and listeners that record what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application app;
    protected CentralManager manager;
    protected StandInBeacon beacon;
    protected final Events events = new Events();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The permissions, BLE feature and enabled adapter are all set before init, so they are in
        // place from the SDK's first look at the host.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = CentralManager.getInstance();
        manager.init(app);
        // Created after the adapter is set up, since its constructor takes its device from the
        // default adapter and intercepts connections to it.
        beacon = new StandInBeacon("C0:FF:EE:00:00:01");
    }

    @After
    public void tearDownHost() {
        // Leaves no scan running and no link open once a test ends, whatever the test did.
        manager.stopScanning();
        manager.disconnect();
    }

    protected void grant(String... permissions) {
        // Assigns the whole array, so a later call replaces an earlier grant instead of adding to
        // it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = permissions;
    }

    protected Peripheral scan() {
        // advertise hands its record only to the LE scan callbacks the adapter holds at that
        // moment, so scanning must already have started or the beacon goes unseen.
        manager.setPeripheralScanListener(events);
        manager.startScanning();
        beacon.advertise(-60);
        return manager.getPeripheral(beacon.address);
    }

    protected Peripheral connect() {
        Peripheral peripheral = scan();
        manager.connect(peripheral, events);
        // Only an onConnected that reports authentication as needed matches; "connected false"
        // would time out here.
        await("connected true");
        return peripheral;
    }

    protected BluetoothGattWriter connectAndAuthenticate() {
        connect();
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);
        writer.authenticate(beacon.password);
        await("authenticated");
        // Cleared so that later awaits see only what follows authentication.
        events.clear();
        return writer;
    }

    protected void await(String event) {
        // The whole line must equal the event; "changed" alone matches nothing.
        await(event, () -> events.contains(event));
    }

    /**
     * Runs the main looper, where the SDK's threads post their work, until the condition holds
     * or five seconds have passed.
     */
    protected void await(String what, BooleanSupplier condition) {
        // 500 passes of idle plus a 10 ms sleep bound the wait at about five seconds; the
        // condition is checked before each pass, so a line already recorded returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives work on other threads time to reach the looper before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked again after the loop, so a condition met by the last idle still passes.
        assertTrue("no " + what + " in " + events, condition.getAsBoolean());
    }

    /** Every callback the SDK makes, recorded as a line of text. */
    public static class Events implements PeripheralScanListener, OnConnectListener, PeripheralAccessListener,
            OnChangeMultiplePropertyListener {
        /**
         * Synchronized because callbacks may add lines from another thread while await reads them.
         */
        private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        /** Also prints each line as it comes, for the example. */
        public boolean print;

        public boolean contains(String line) {
            return lines.contains(line);
        }

        private void add(String line) {
            if (print) {
                System.out.println(line);
            }
            lines.add(line);
        }

        public void clear() {
            lines.clear();
        }

        @Override
        public String toString() {
            return lines.toString();
        }

        @Override
        public void onPeripheralScan(Central central, Peripheral peripheral) {
            // For the default beacon this gives "scan C0:FF:EE:00:00:01".
            add("scan " + peripheral.getBDAddress());
        }

        @Override
        public void onConnected(Peripheral peripheral, boolean needAuth) {
            add("connected " + needAuth);
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            add("disconnected");
        }

        @Override
        public void onError(Peripheral peripheral) {
            add("error");
        }

        @Override
        public void onChangingCompleted(Peripheral peripheral, PeripheralChangeEvent event) {
            // The event code is appended as a number, as in the "changed 3" that the example waits
            // for after changeMajor.
            add("changed " + event.getEvent());
        }

        @Override
        public void onChangingFailed(Peripheral peripheral, PeripheralChangeEvent event) {
            add("change failed " + event.getEvent());
        }

        @Override
        public void onAuthenticatingCompleted(Peripheral peripheral) {
            add("authenticated");
        }

        @Override
        public void onAuthenticatingFailed(Peripheral peripheral) {
            add("authentication failed");
        }

        @Override
        public void onPasswordChangingCompleted(Peripheral peripheral) {
            add("password changed");
        }

        @Override
        public void onPasswordChangingFailed(Peripheral peripheral) {
            add("password change failed");
        }

        @Override
        public void onReadingCompleted(Peripheral peripheral, PeripheralEvent event) {
            // Unlike the other lines, a read also carries its value, so matching it needs that
            // value too.
            add("read " + event.getEvent() + " " + event.getValue());
        }

        @Override
        public void onReadingFailed(Peripheral peripheral, PeripheralEvent event) {
            add("read failed " + event.getEvent());
        }

        @Override
        public void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder builder) {
            add("multiple changed");
        }

        @Override
        public void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder builder, int rollbackIndex, int reason) {
            add("multiple failed " + rollbackIndex + " " + reason);
        }
    }
}
