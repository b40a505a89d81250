/*
 * Checks password authentication over a live connection. Each test connects, attaches the shared
 * events recorder as the access listener, writes a password, and asserts on the recorded events
 * and on isConnected. A wrong or refused password fails but keeps the link, while one that isn't
 * six digits fails and drops it.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysanex.sdk.central.BluetoothGattWriter;

import org.junit.Test;

public class AuthenticationTest extends SdkTestCase {

    /**
     * Registers events right after connecting and before any write, so no callback is missed.
     * Callers clear events when only later ones matter.
     */
    private BluetoothGattWriter connectWithListener() {
        connect();
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(events);
        return writer;
    }

    @Test
    public void theBeaconsPasswordAuthenticates() {
        BluetoothGattWriter writer = connectWithListener();

        // The delayed form returns before the result arrives, so the test waits for the event
        // instead of checking at once.
        writer.authenticateWithDelay("123456");

        await("authenticated");
        assertTrue(manager.isConnected());
    }

    @Test
    public void aWrongPasswordFailsAndKeepsTheLink() {
        BluetoothGattWriter writer = connectWithListener();

        writer.authenticate("654321");

        assertTrue(events.contains("authentication failed"));
        assertTrue(manager.isConnected());
        writer.authenticate("123456");
        assertTrue(events.contains("authenticated"));
    }

    @Test
    public void aPasswordWriteThatIsRefusedOrAcknowledgedFirstEndsAsAnAuthentication() {
        BluetoothGattWriter writer = connectWithListener();
        // Makes the beacon refuse the next password write. Events is cleared so that the exact
        // list can be compared.
        beacon.refuseNextWrite(BluetoothUuid.IBEACON_SET_PASS_UUID);
        events.clear();

        writer.authenticate("123456");

        assertEquals("[authentication failed]", events.toString());
        assertTrue(manager.isConnected());

        events.clear();
        // With the beacon answering after acknowledging, the test expects exactly one
        // authenticated event, not two.
        beacon.answersAfterAcknowledging = true;
        writer.authenticate("123456");
        assertEquals("[authenticated]", events.toString());
    }

    @Test
    public void anAuthenticationAfterDisconnectingDoesNotThrow() {
        BluetoothGattWriter writer = connectWithListener();
        manager.disconnect();

        // Passes as long as no exception escapes; there is no assertion.
        writer.authenticate("123456");
    }

    @Test
    public void aPasswordThatIsNotSixDigitsFailsAndDropsTheLink() {
        // A five-digit password and one with a letter are both rejected. Each round connects anew
        // because the previous round ends disconnected.
        for (String password : new String[] {"12345", "12a456"}) {
            BluetoothGattWriter writer = connectWithListener();
            events.clear();

            writer.authenticate(password);

            assertTrue(events.contains("authentication failed"));
            assertTrue(events.contains("disconnected"));
            assertFalse(manager.isConnected());
        }
    }
}
