/*
 * Tests the central side against a Robolectric-shadowed adapter. It covers support and enable
 * checks, scanning and advertisement parsing into a Peripheral, forcing Bluetooth on and off,
 * connecting and reading characteristics, GATT errors and closing the link. A listener must be set
 * before startScanning. The Peripheral found by scanning is the object that connect takes and that
 * getPeripheral later returns.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.Central;
import com.sysanex.sdk.central.CentralManagerDelegate;
import com.sysanex.sdk.peripheral.Peripheral;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CentralManagerTest extends SdkTestCase {

    @Test
    public void bleChecksFollowThePackageManagerAndTheAdapter() {
        assertTrue(manager.isBLESupported());
        assertTrue(manager.isBluetoothEnabled());

        // Turning off the BLE system feature alone makes isBLESupported false, and a disabled
        // adapter alone makes isBluetoothEnabled false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.isBLESupported());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(manager.isBluetoothEnabled());
    }

    @Test
    public void bluetoothIsNotEnabledWithoutBothGrants() {
        // Both assertions expect false, so granting these two permissions in turn does not make
        // isBluetoothEnabled true here.
        grant(Manifest.permission.BLUETOOTH);
        assertFalse(manager.isBluetoothEnabled());
        grant(Manifest.permission.BLUETOOTH_ADMIN);
        assertFalse(manager.isBluetoothEnabled());
    }

    @Test
    public void scanParsesTheAdvertisement() {
        beacon.major = 258;
        beacon.minor = 65535;
        beacon.measuredPower = -59;
        manager.setPeripheralScanListener(events);
        assertTrue(manager.startScanning());
        assertTrue(manager.isScanning());

        // Advertising at the measured power gives 10^((-59 - -59)/20) = 1.0 metre, which falls in
        // Near.
        beacon.advertise(-59);

        assertTrue(events.contains("scan " + beacon.address));
        Peripheral peripheral = manager.getPeripheral(beacon.address);
        assertEquals(beacon.proximityUuid, peripheral.getProximityUUID());
        assertEquals(258, peripheral.getMajor());
        assertEquals(65535, peripheral.getMinor());
        assertEquals(-59, peripheral.getMeasuredPower());
        assertEquals(-59, peripheral.getRssi());
        assertEquals(1.0, peripheral.getDistance(), 1e-9);
        assertEquals(Proximity.Near, peripheral.getProximity());
        assertTrue(peripheral.isIBeacon());

        manager.stopScanning();
        assertFalse(manager.isScanning());
        manager.close();
    }

    @Test
    public void anotherAdvertisementUpdatesTheSamePeripheralThroughTheProximityBands() {
        Peripheral peripheral = scan();
        List<Proximity> seen = new ArrayList<>();
        // The observer records the proximity after each update of this one object.
        peripheral.addObserver((observable, arg) -> seen.add(((Peripheral) observable).getProximity()));

        beacon.minor = 9;
        // An rssi of 0 gives distance -1 and so Unknown; the other values give larger distances as
        // the signal weakens, moving through Immediate, Near and Far.
        for (int rssi : new int[] {-50, -59, -80, 0}) {
            beacon.advertise(rssi);
        }

        // The same object is updated rather than replaced, and it takes the new minor from the
        // later advertisement.
        assertSame(peripheral, manager.getPeripheral(beacon.address));
        assertEquals(9, peripheral.getMinor());
        assertEquals(Arrays.asList(Proximity.Immediate, Proximity.Near, Proximity.Far, Proximity.Unknown), seen);
    }

    @Test
    public void recordsShorterThanThirtyBytesAreIgnored() {
        manager.setPeripheralScanListener(events);
        manager.startScanning();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // A 29-byte record is too short, so no peripheral is added and no event fires.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(beacon.address), -60, new byte[29]);

        assertEquals("[]", events.toString());
        assertNull(manager.getPeripheral(beacon.address));
    }

    @Test
    public void aScanAfterCloseStartsAgain() {
        manager.setPeripheralScanListener(events);
        manager.startScanning();
        // close also stops the scan. The listener is set again before scanning anew.
        manager.close();
        assertFalse(manager.isScanning());

        manager.setPeripheralScanListener(events);
        manager.startScanning();
        beacon.advertise(-60);

        assertTrue(events.contains("scan " + beacon.address));
    }

    @Test
    public void aForcedScanTurnsOffOnlyTheBluetoothItTurnedOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Central central = new CentralManagerDelegate(app);
        central.setPeripheralScanListener(events);

        // The adapter was already on, so stopping leaves it on.
        central.startScanning(true);
        central.stopScanning();
        assertTrue(adapter.isEnabled());

        shadowOf(adapter).setEnabled(false);
        // This time the adapter starts off: the forced scan turns it on, and stopping turns it off
        // again.
        central.startScanning(true);
        assertTrue(adapter.isEnabled());
        central.stopScanning();
        assertFalse(adapter.isEnabled());

        // With Bluetooth reported unsupported, a fresh central must start and stop a forced scan
        // without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        central = new CentralManagerDelegate(app);
        central.setPeripheralScanListener(events);
        central.startScanning(true);
        central.stopScanning();
    }

    @Test(expected = IllegalStateException.class)
    public void scanningWithoutAListenerThrows() {
        manager.setPeripheralScanListener(null);
        manager.startScanning();
    }

    @Test
    public void connectReadsTheBeaconsCharacteristics() {
        Peripheral peripheral = scan();

        manager.connectWithDelay(peripheral, events);
        await("connected true");

        assertTrue(manager.isConnected());
        Peripheral.Characteristics characteristics = peripheral.getCharacteristics();
        // The test expects tx power 0 dBm, battery 87 percent, a 1.0 second interval and the
        // version strings from the device information service.
        assertEquals(0, (int) characteristics.getTxPower());
        assertEquals(87, (int) characteristics.getBatteryPercent());
        assertEquals(1.0f, characteristics.getAdvertisementIntervalTime(), 0f);
        assertEquals("1.4.2", characteristics.getSoftwareVersion());
        assertEquals("B2", characteristics.getHardwareVersion());
        assertEquals("SB-1", peripheral.getModelNumber());
    }

    @Test
    public void aBeaconWithoutSomeCharacteristicsConnectsAndRefusesTheirChanges() {
        // Without these characteristics, connecting and authenticating still succeed. The cache
        // then shows -23 for tx power, 0 for the interval and null versions, and a tx power change
        // fails with code 1.
        beacon.absent.addAll(Arrays.asList(BluetoothUuid.IBEACON_SET_TXPOWER_UUID, BluetoothUuid.IBEACON_SET_ADVINT_UUID,
                BluetoothUuid.FIRMWARE_VERSION_UUID, BluetoothUuid.HARDWARE_VERSION_UUID));

        BluetoothGattWriter writer = connectAndAuthenticate();

        Peripheral.Characteristics characteristics = manager.getPeripheral(beacon.address).getCharacteristics();
        assertEquals(-23, (int) characteristics.getTxPower());
        assertEquals(0f, characteristics.getAdvertisementIntervalTime(), 0f);
        assertNull(characteristics.getSoftwareVersion());
        assertNull(characteristics.getHardwareVersion());
        writer.changeTxPower(0);
        assertEquals("[change failed 1]", events.toString());
    }

    @Test
    public void aGattErrorWhileConnectingGivesOnError() {
        // Status 133 on the next connection makes connect report onError and stay disconnected.
        beacon.failNextConnection(133);

        manager.connect(scan(), events);

        await("error");
        assertFalse(manager.isConnected());
    }

    @Test
    public void disconnectClosesTheLink() {
        connect();
        // The first GATT client made for the beacon's address, kept so the test can check that it
        // gets closed.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(beacon.address)).getBluetoothGatts().get(0);

        manager.disconnect();

        assertTrue(events.contains("disconnected"));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.isConnected());
    }

    @Test
    public void aLinkTheBeaconDropsIsClosed() {
        connect();
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(beacon.address)).getBluetoothGatts().get(0);

        // A disconnection from the beacon side is also reported and closes the GATT client, just
        // like a local disconnect.
        shadowOf(gatt).notifyDisconnection(beacon.address);

        assertTrue(events.contains("disconnected"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectWithDelayClosesTheLink() {
        connect();

        manager.disconnectWithDelay();

        await("disconnected");
        assertFalse(manager.isConnected());
    }

    @Test
    public void aDelayedChangeWorksAfterReconnecting() {
        connectAndAuthenticate();
        // Connecting again gives a new link. The listener is registered on the writer again, and
        // authentication is redone before the delayed change.
        manager.connect(manager.getPeripheral(beacon.address), events);
        await("connected true");
        manager.getBluetoothGattWriter().setPeripheralAccessListener(events);
        manager.getBluetoothGattWriter().authenticate(beacon.password);
        await("authenticated");

        manager.getBluetoothGattWriter().changeMajorWithDelay(7);

        await("changed 3");
        assertEquals(7, beacon.major);
    }
}
