package com.sysanex.sdk.example;

import com.sysanex.sdk.SdkTestCase;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.stub.StandInBeacon;

import org.junit.Test;

/**
 * An app's use of the SDK against two stand-in beacons: scan, connect to one, authenticate,
 * change its major and disconnect, printing each callback as it comes. The host app's part (its
 * context, the Bluetooth grants of its manifest, the adapter on) is SdkTestCase's. Run it with
 * {@code mvn -B test -Dtest=BeaconExample}.
 */
public class BeaconExample extends SdkTestCase {

    @Test
    public void run() {
        events.print = true;
        StandInBeacon other = new StandInBeacon("C0:FF:EE:00:00:02");
        // A different major, so the two records told apart in the printout differ.
        other.major = 20;

        System.out.println("BLE supported : " + manager.isBLESupported() + ", enabled : " + manager.isBluetoothEnabled());
        manager.setPeripheralScanListener(events);
        manager.startScanning();
        beacon.advertise(-62);
        other.advertise(-75);
        // advertise() hands the records to the scan callbacks before it returns, so both beacons
        // are already known when scanning stops.
        manager.stopScanning();
        Peripheral peripheral = manager.getPeripheral(beacon.address);
        System.out.println("found : " + peripheral + " and " + manager.getPeripheral(other.address));

        manager.connect(peripheral, events);
        await("connected true");
        System.out.println("characteristics : tx power " + peripheral.getCharacteristics().getTxPower() + " dBm, battery "
                + peripheral.getCharacteristics().getBatteryPercent() + " %, model " + peripheral.getModelNumber());

        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);
        writer.authenticate("123456");
        await("authenticated");
        writer.changeMajor(100);
        await("changed 3");
        System.out.println("the beacon's major is now " + beacon.major);

        manager.disconnect();
        System.out.println("connected : " + manager.isConnected());
    }
}
