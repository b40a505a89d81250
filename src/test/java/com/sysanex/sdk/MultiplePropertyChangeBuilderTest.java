/*
 * Tests batched changes: actions are added to a builder taken from the writer, and commit writes
 * them in the order added. Events end with multiple changed, or with multiple failed and two
 * numbers. In these tests the first number is the failed action's position counted from zero, or
 * -1 when nothing ran; the second is 1 after a rollback and -1 without one. A commit stops at its
 * first failure, rollback writes back the earlier values, and resume goes on from the failed
 * action.
 */
package com.sysanex.sdk;

import static com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;

import org.junit.Test;

public class MultiplePropertyChangeBuilderTest extends SdkTestCase {

    /**
     * Adds three actions at positions 0, 1 and 2, and each add must return true.
     */
    private MultiplePropertyChangeBuilder majorMinorAndTxPower(BluetoothGattWriter writer) {
        MultiplePropertyChangeBuilder builder = writer.createMultiplePropertyChangeBuilder(events);
        assertTrue(builder.addChangeAction(CHANGE_MAJOR, 11));
        assertTrue(builder.addChangeAction(CHANGE_MINOR, 12));
        assertTrue(builder.addChangeAction(CHANGE_TX_POWER, -5));
        return builder;
    }

    @Test
    public void everyChangeReachesTheBeacon() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());
        // A UUID without dashes is accepted and stored in dashed form. 2.0 seconds is expected as
        // 4, and -5 dBm as 10.
        builder.addChangeAction(CHANGE_PROXIMITY_UUID, "0a1b2c3d4e5f60718293a4b5c6d7e8f9");
        builder.addChangeAction(CHANGE_ADVERTISEMENT_INTERVAL, 2.0f);
        builder.addChangeAction(CHANGE_PASSWORD, "111111");
        // Before commit, the snapshot text already shows each action's new value and the beacon's
        // previous value, here major 1.
        assertTrue(builder.snapshot().contains("action : CHANGE_MAJOR, toValue : 11, previousValue : 1"));

        assertTrue(builder.commit(false));

        await("multiple changed");
        assertEquals(11, beacon.major);
        assertEquals(12, beacon.minor);
        assertEquals(10, beacon.txPower);
        assertEquals("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9", beacon.proximityUuid);
        assertEquals(4, beacon.interval);
        assertEquals("111111", beacon.password);
    }

    @Test
    public void anUnknownCodeOrASecondActionOnOnePropertyIsRefused() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());

        // Neither 0 nor 7 is accepted as an action code, and a second action for major is refused.
        assertFalse(builder.addChangeAction(0, 1));
        assertFalse(builder.addChangeAction(7, 1));
        assertFalse(builder.addChangeAction(CHANGE_MAJOR, 13));
    }

    @Test
    public void aRefusedWriteWithRollbackRestoresTheEarlierValues() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_MINOR_UUID);

        // The minor write at position 1 is refused. With rollback, major goes back to 1, and tx
        // power, never written, stays 13.
        builder.commit(true);

        await("multiple failed 1 1");
        assertEquals(1, beacon.major);
        assertEquals(2, beacon.minor);
        assertEquals(13, beacon.txPower);
    }

    @Test
    public void aRollbackRestoresTheOldPassword() {
        MultiplePropertyChangeBuilder builder = connectAndAuthenticate().createMultiplePropertyChangeBuilder(events);
        builder.addChangeAction(CHANGE_PASSWORD, "111111");
        builder.addChangeAction(CHANGE_MAJOR, 11);
        builder.addChangeAction(CHANGE_MINOR, 12);
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_MAJOR_UUID);

        // The refused major write at position 1 rolls back the password already changed at
        // position 0, restoring 123456.
        builder.commit(true);

        await("multiple failed 1 1");
        assertEquals("123456", beacon.password);
    }

    @Test
    public void aRefusedLastWriteWithRollbackRestoresTheEarlierValues() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_TXPOWER_UUID);

        // Refusing the last write rolls back both writes that succeeded before it.
        builder.commit(true);

        await("multiple failed 2 1");
        assertEquals(1, beacon.major);
        assertEquals(2, beacon.minor);
    }

    @Test
    public void aRollbackAfterACommitThatRanToItsEndRestoresTheValues() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_TXPOWER_UUID);
        // Without rollback the commit stops at position 2 with major already 11. The later
        // rollback call undoes it and reports 2 1.
        builder.commit(false);
        await("multiple failed 2 -1");
        assertEquals(11, beacon.major);

        assertTrue(builder.rollback());

        await("multiple failed 2 1");
        assertEquals(1, beacon.major);
        assertEquals(2, beacon.minor);
    }

    @Test
    public void aRollbackWithoutAListenerEndsInTheAuthenticatedState() {
        BluetoothGattWriter writer = connectAndAuthenticate();
        // A null listener is allowed, so the test polls the beacon's values instead of events. The
        // delayed change afterwards shows the writer is still authenticated.
        MultiplePropertyChangeBuilder builder = writer.createMultiplePropertyChangeBuilder(null);
        builder.addChangeAction(CHANGE_MAJOR, 11);
        builder.addChangeAction(CHANGE_MINOR, 12);
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_MINOR_UUID);

        builder.commit(true);
        await("major 11", () -> beacon.major == 11);
        await("major restored", () -> beacon.major == 1);

        writer.changeMajorWithDelay(5);

        await("changed 3");
    }

    @Test
    public void aRefusedWriteWithoutRollbackStopsThereAndResumeGoesOn() {
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(connectAndAuthenticate());
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_MINOR_UUID);

        // Without rollback, the successful major write stays, minor and tx power are untouched,
        // and resume retries from minor.
        builder.commit(false);

        await("multiple failed 1 -1");
        assertEquals(11, beacon.major);
        assertEquals(2, beacon.minor);
        assertEquals(13, beacon.txPower);

        assertTrue(builder.resume());

        await("multiple changed");
        assertEquals(12, beacon.minor);
        assertEquals(10, beacon.txPower);
    }

    @Test
    public void aValueOutsideItsRuleFailsTheCommit() {
        MultiplePropertyChangeBuilder builder = connectAndAuthenticate().createMultiplePropertyChangeBuilder(events);
        builder.addChangeAction(CHANGE_MAJOR, 11);
        // 65536 fails validation just as a refused write would: major stays written and tx power
        // is never reached.
        builder.addChangeAction(CHANGE_MINOR, 65536);
        builder.addChangeAction(CHANGE_TX_POWER, -5);

        builder.commit(false);

        await("multiple failed 1 -1");
        assertEquals(11, beacon.major);
        assertEquals(13, beacon.txPower);
    }

    @Test
    public void aCommitBeforeAuthenticatingFails() {
        connect();
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);
        MultiplePropertyChangeBuilder builder = majorMinorAndTxPower(writer);

        // Without authentication nothing is written, so both numbers are -1, even though rollback
        // was asked for.
        builder.commit(true);

        await("multiple failed -1 -1");
        assertEquals(1, beacon.major);
    }
}
