/*
 * Drives each setting writer on an authenticated connection and checks the events, the values
 * stored on the beacon and the peripheral's cached characteristics. Events name each setting by a
 * code: 1 tx power, 2 proximity UUID, 3 major, 4 minor, 5 interval, 6 password, 7 current time, 8
 * sleep time, 9 name, 10 LED mode. Immediate calls report before they return, so events are
 * compared right after; delayed calls are awaited one at a time.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;

import org.junit.Test;

public class BluetoothGattWriterTest extends SdkTestCase {

    /**
     * Kept lowercase because the first test writes it upper-cased and expects it stored in this
     * form, as normalizeProximityUUID gives.
     */
    private static final String UUID = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";

    @Test
    public void theIBeaconSettingsChangeOnTheBeacon() {
        BluetoothGattWriter writer = connectAndAuthenticate();

        // The beacon is expected to hold 4 for -16 dBm, while the peripheral's cache keeps -16.
        writer.changeTxPower(-16);
        writer.changeProximityUUID(UUID.toUpperCase());
        writer.changeMajor(65535);
        writer.changeMinor(0);
        // Likewise, 0.5 seconds is expected to be stored as 2, while the cache keeps 0.5.
        writer.changeAdvertisementTimeInterval(0.5f);
        // A password change records two events, password changed and then changed 6, as the list
        // below shows.
        writer.changePassword("246810");

        assertEquals("[changed 1, changed 2, changed 3, changed 4, changed 5, password changed, changed 6]", events.toString());
        assertEquals(4, beacon.txPower);
        assertEquals(UUID, beacon.proximityUuid);
        assertEquals(65535, beacon.major);
        assertEquals(0, beacon.minor);
        assertEquals(2, beacon.interval);
        assertEquals("246810", beacon.password);
        assertEquals(-16, (int) manager.getPeripheral(beacon.address).getCharacteristics().getTxPower());
        assertEquals(0.5f, manager.getPeripheral(beacon.address).getCharacteristics().getAdvertisementIntervalTime(), 0f);
    }

    @Test
    public void theClockSleepTimeNameAndLedChangeOnTheBeacon() {
        BluetoothGattWriter writer = connectAndAuthenticate();

        writer.changeCurrentTime(new Time(9, 30));
        writer.changeSleepTime(new SleepTime(22, 15, 6, 45));
        writer.changeBdName("lobby beacon");
        // -1 is an accepted LED mode, whereas 3 fails in aValueOutsideItsRuleFails.
        writer.changeLEDMode(-1);

        assertEquals("[changed 7, changed 8, changed 9, changed 10]", events.toString());
        assertEquals(9, beacon.hour);
        assertEquals(30, beacon.minute);
        assertArrayEquals(new int[] {22, 15, 6, 45}, beacon.sleepTime);
        assertEquals("lobby beacon", beacon.name);
        assertEquals(-1, beacon.ledMode);
    }

    @Test
    public void delayedChangesReachTheBeacon() {
        BluetoothGattWriter writer = connectAndAuthenticate();

        // Each delayed call is awaited before the next, so only one write is pending at a time. 4
        // dBm is expected as 15, and 20 seconds as 8.
        writer.changeTxPowerWithDelay(4);
        await("changed 1");
        writer.changeProximityUUIDWithDelay(UUID);
        await("changed 2");
        writer.changeMinorWithDelay(77);
        await("changed 4");
        writer.changeAdvertisementTimeIntervalWithDelay(20.0f);
        await("changed 5");
        writer.changePasswordWithDelay("135790");
        await("changed 6");
        writer.changeCurrentTimeWithDelay(new Time(23, 59));
        await("changed 7");
        writer.changeSleepTimeWithDelay(new SleepTime(1, 2, 3, 4));
        await("changed 8");
        writer.changeBdNameWithDelay("peb");
        await("changed 9");
        writer.changeLEDModeWithDelay(2);
        await("changed 10");

        assertEquals(15, beacon.txPower);
        assertEquals(UUID, beacon.proximityUuid);
        assertEquals(77, beacon.minor);
        assertEquals(8, beacon.interval);
        assertEquals("135790", beacon.password);
        assertEquals(23, beacon.hour);
        assertArrayEquals(new int[] {1, 2, 3, 4}, beacon.sleepTime);
        assertEquals("peb", beacon.name);
        assertEquals(2, beacon.ledMode);
    }

    @Test
    public void readsBringTheBeaconsValuesAndEndInTheAuthenticatedState() {
        // Set before connecting so the reads return known values. The time is reported zero-padded
        // as 07:05 and the measured power as -61, under read codes 100 and 101.
        beacon.hour = 7;
        beacon.minute = 5;
        beacon.measuredPower = -61;
        BluetoothGattWriter writer = connectAndAuthenticate();

        writer.readCurrentTime();
        writer.readMeasuredPower();
        // A change right after the two reads must still succeed, which shows the reads leave the
        // writer authenticated.
        writer.changeMajor(3);

        assertEquals("[read 100 07:05, read 101 -61, changed 3]", events.toString());
    }

    @Test
    public void aReadBeforeAuthenticatingFails() {
        connect();
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);

        writer.readMeasuredPower();

        assertTrue(events.toString(), events.contains("read failed 101"));
    }

    @Test
    public void aValueOutsideItsRuleFails() {
        BluetoothGattWriter writer = connectAndAuthenticate();

        // Each of these fails on its own, in call order: 65536 is one past the 16-bit range; the
        // UUIDs have 30 hex digits and a non-hex g; -4 dBm and 0.1 seconds are refused; the
        // password has five digits; 24 and 60 are out of range; the name is 33 bytes.
        writer.changeMajor(65536);
        writer.changeProximityUUID("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8");
        writer.changeProximityUUID("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8fg");
        writer.changeTxPower(-4);
        writer.changeAdvertisementTimeInterval(0.1f);
        writer.changePassword("12345");
        writer.changeCurrentTime(new Time(24, 0));
        writer.changeSleepTime(new SleepTime(0, 0, 0, 60));
        writer.changeBdName("a name that is more than 31 bytes");
        writer.changeLEDMode(3);

        assertEquals("[change failed 3, change failed 2, change failed 2, change failed 1, change failed 5, "
                + "password change failed, change failed 6, change failed 7, change failed 8, change failed 9, "
                + "change failed 10]", events.toString());
        // Failed changes leave the beacon's earlier values untouched.
        assertEquals(1, beacon.major);
        assertEquals("123456", beacon.password);
        assertEquals("pebBLE", beacon.name);
    }

    @Test
    public void aChangeBeforeAuthenticatingFails() {
        connect();
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);

        // Without authentication the write fails with code 4, and minor keeps its prior value 2.
        writer.changeMinor(5);

        assertTrue(events.toString(), events.contains("change failed 4"));
        assertEquals(2, beacon.minor);
    }

    @Test
    public void aChangeTheBeaconRefusesFailsAndTheNextOneWorks() {
        BluetoothGattWriter writer = connectAndAuthenticate();
        // Only the next LED write is refused. The password abcdef fails for its letters, and the
        // second LED write succeeds, so a failure does not block later writes.
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_LED_MODE_UUID);

        writer.changeLEDMode(1);
        writer.changePassword("abcdef");
        writer.changeLEDMode(2);

        assertEquals("[change failed 10, password change failed, change failed 6, changed 10]", events.toString());
        assertEquals(2, beacon.ledMode);
        assertEquals("123456", beacon.password);
    }
}
