package com.sysanex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sysanex.sdk.peripheral.Peripheral;

import org.junit.Test;

public class PeripheralTest extends SdkTestCase {

    @Test
    public void aParcelRoundTripKeepsTheFieldsAndCharacteristics() {
        Peripheral peripheral = connect();

        Peripheral copy = roundTrip(peripheral);

        assertEquals(peripheral.getProximityUUID(), copy.getProximityUUID());
        assertEquals(peripheral.getBDName(), copy.getBDName());
        assertEquals(peripheral.getBDAddress(), copy.getBDAddress());
        assertEquals(peripheral.getMajor(), copy.getMajor());
        assertEquals(peripheral.getMinor(), copy.getMinor());
        assertEquals(peripheral.getMeasuredPower(), copy.getMeasuredPower());
        assertEquals(peripheral.getRssi(), copy.getRssi());
        assertEquals(peripheral.getProximity(), copy.getProximity());
        assertArrayEquals(peripheral.getScanRecord(), copy.getScanRecord());
        assertEquals(peripheral.getBroadcastTime(), copy.getBroadcastTime());
        assertEquals(peripheral.getDistance(), copy.getDistance(), 0);
        assertTrue(copy.isIBeacon());
        assertEquals(peripheral.getBluetoothDevice(), copy.getBluetoothDevice());
        Peripheral.Characteristics characteristics = copy.getCharacteristics();
        assertEquals(0, (int) characteristics.getTxPower());
        assertEquals(87, (int) characteristics.getBatteryPercent());
        assertEquals(1.0f, characteristics.getAdvertisementIntervalTime(), 0f);
        assertEquals("1.4.2", characteristics.getSoftwareVersion());
        assertEquals("B2", characteristics.getHardwareVersion());
        assertEquals("SB-1", copy.getModelNumber());
    }

    @Test
    public void aParcelRoundTripKeepsWhetherAuthenticationIsNeeded() {
        // A peripheral that was scanned but never connected has not learned whether it needs
        // authentication, so AUTH_UNKNOWN must survive the trip.
        assertEquals(Peripheral.AUTH_UNKNOWN, roundTrip(scan()).needAuthentication());
    }

    private Peripheral roundTrip(Peripheral peripheral) {
        Parcel parcel = Parcel.obtain();
        peripheral.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, CREATOR would
        // read past it.
        parcel.setDataPosition(0);
        return (Peripheral) Peripheral.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void pebbleAndPebInAnyCaseAreSysanexBeacons() {
        Peripheral peripheral = scan();
        // Matching ignores case, so each of these spellings counts.
        for (String name : new String[] {"pebBLE", "PEBBLE", "peb", "Peb"}) {
            peripheral.setBdName(name);
            assertTrue(name, Peripheral.isSysanexBeacon(peripheral));
        }
        // pebBLE2 shows that a prefix is not enough, and a null name must give false rather than
        // throw.
        for (String name : new String[] {"pebBLE2", "beacon", null}) {
            peripheral.setBdName(name);
            assertFalse(name, Peripheral.isSysanexBeacon(peripheral));
        }
    }
}
