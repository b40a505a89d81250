/*
 * Checks that a beacon whose model number starts with nRF or NRF has tx power stored in dBm and
 * its interval in tenths of a second, and that values outside its own accepted set fail.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.utils.DeviceInfoHelper;

import org.junit.Before;
import org.junit.Test;

public class NordicBasedTest extends SdkTestCase {

    @Before
    public void nordicBasedBeacon() {
        // Set before each test, so connect reads these as the starting values.
        beacon.modelNumber = "nRF52832";
        beacon.txPower = -8;
        beacon.interval = 20;
    }

    @Test
    public void txPowerAndIntervalConnectChangeAndReadBackInDbmAndSeconds() {
        BluetoothGattWriter writer = connectAndAuthenticate();
        Peripheral.Characteristics characteristics = manager.getPeripheral(beacon.address).getCharacteristics();
        assertEquals(-8, (int) characteristics.getTxPower());
        // The stored interval 20 reads back as 2.0 seconds, a factor of ten.
        assertEquals(2.0f, characteristics.getAdvertisementIntervalTime(), 0f);

        // -4 dBm is expected to be stored unchanged as -4, and 1.0 second as 10.
        writer.changeTxPower(-4);
        writer.changeAdvertisementTimeInterval(1.0f);

        assertEquals("[changed 1, changed 5]", events.toString());
        assertEquals(-4, beacon.txPower);
        assertEquals(10, beacon.interval);
        assertEquals(-4, (int) characteristics.getTxPower());
        assertEquals(1.0f, characteristics.getAdvertisementIntervalTime(), 0f);
    }

    @Test
    public void onlyAModelNumberStartingWithNrfIsNordicBased() {
        // null and a model without the prefix are not Nordic, while upper-case NRF matches as well
        // as the nRF used above.
        assertFalse(DeviceInfoHelper.isNordicModel(null));
        assertFalse(DeviceInfoHelper.isNordicModel("SB-1"));
        assertTrue(DeviceInfoHelper.isNordicModel("NRF51822"));
    }

    @Test
    public void aValueOutsideTheNordicTablesFails() {
        BluetoothGattWriter writer = connectAndAuthenticate();

        // -23 dBm and 0.3 seconds are refused, and the beacon keeps -8 and 20.
        writer.changeTxPower(-23);
        writer.changeAdvertisementTimeInterval(0.3f);

        assertEquals("[change failed 1, change failed 5]", events.toString());
        assertEquals(-8, beacon.txPower);
        assertEquals(20, beacon.interval);
    }
}
