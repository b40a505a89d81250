/*
 * Checks and sends configuration writes and reads to a connected beacon peripheral over a
 * BLEConnection. Each change method checks that a listener is set and the connection is still
 * alive, then passes the CentralStateProvider gate in checkState and tests its argument against a
 * range, length or table. A valid value goes to the matching write method on the connection; a
 * failure goes to the PeripheralAccessListener. The WithDelay methods schedule a task 500 ms ahead
 * instead of acting at once. setPeripheralAccessListener must be called before authenticate or any
 * change, or they throw.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.task.AuthenticateTask;
import com.sysanex.sdk.central.task.ChangeTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.TimeIntervalConverterForNordicBased;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.TxPowerConverterForNordicBased;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds no peripheral values itself; every device property and the change state live in the
 * connection and its CentralStateProvider, which each method reads and updates on every call.
 */
public class BluetoothGattWriter {

    private final String LOG_TAG = BluetoothGattWriter.class.getSimpleName();

    /**
     * Receives the failure callbacks raised in this class; while it is null,
     * testGlobalPrecondition throws, so it has to be set before authenticating or changing
     * anything.
     */
    private PeripheralAccessListener accessListener;

    /**
     * Weak, so this writer does not keep the connection alive; once the connection is collected,
     * get() returns null and testGlobalPrecondition throws IllegalStateException.
     */
    private WeakReference<BLEConnection> connectionRef;

    /**
     * Also weak; when the pool is gone, or was null from the start, the WithDelay methods return
     * without scheduling anything and without reporting a failure.
     */
    private WeakReference<ScheduledExecutorService> executorService;

    private WeakReference<CentralStateProvider> centralStateProviderRef;

    /**
     * Password length in characters, used by both authenticate and changePassword; a 5 or 7
     * character password fails.
     */
    private final int PASSWORD_SIZE = 6;
    /**
     * Upper bound for major and minor, the largest unsigned 16-bit value; 0 and 65535 are both
     * accepted, 65536 is rejected.
     */
    private final int MAJOR_MINOR_HIGHER_LIMIT = 65535;
    /**
     * Length of a proximity UUID once its dashes are removed: the 36-character 8-4-4-4-12 form
     * minus its four dashes leaves 32 hex digits.
     */
    private final int UUID_LENGTH = 32;
    /**
     * Delay in milliseconds that each WithDelay method applies before its task runs.
     */
    private final int TASK_DELAY_TIME = 500;

    /**
     * The connection must be non-null because its state provider is fetched here; a null pool only
     * leaves the delayed methods doing nothing.
     */
    public BluetoothGattWriter(BLEConnection connection, final ScheduledExecutorService threadPool) {
        this.connectionRef = new WeakReference<>(connection);
        this.executorService = new WeakReference<>(threadPool);

        this.centralStateProviderRef = new WeakReference<>(connection.getCentralStateProvider());
    }

    /**
     * Problems here are thrown rather than reported, since every failure path below calls
     * accessListener and the connection, which this check makes sure are present.
     */
    private void testGlobalPrecondition() {
        if (accessListener == null)
            throw new IllegalStateException("PeripheralAccessListener is null...");

        if (connectionRef.get() == null)
            throw new IllegalStateException("BLEConnection is null...");
    }

    /**
     * Gates every change or read. From the authenticated state it moves to the
     * single-property-changing state and returns true. In the multiple-property-changing state it
     * returns true and leaves the state as it is. From any other state it falls back to
     * authenticated and returns false; the caller reports the failure with its own event.
     */
    private boolean checkState(BLEConnection connection, CentralStateProvider provider) {
        Log.d(LOG_TAG, "checkState() : state : " + provider.getCurrentState());

        if (provider.getCurrentState() == provider.getAuthenticatedState())
            provider.setCurrentState(provider.getChangingSinglePropertyState());
        else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState())
            return true;
        else {
            // Any other state is refused, including a single-property change still in progress, so
            // a second single change cannot begin until the state is back to authenticated.
            provider.setCurrentState(provider.getAuthenticatedState());
            return false;
        }
        return true;
    }

    /**
     * No checkState gate applies here, so it runs in whatever state the provider is in; every
     * local failure reports and then tears down the link.
     */
    public void authenticate(String password) {
        Log.d(LOG_TAG, "authenticate() is called...");
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        // A null or wrong-length password fails at once; for example "1234" has four characters
        // and triggers onAuthenticatingFailed, then notifyDisconnection, then disconnect, in that
        // order.
        if (password == null || password.length() != PASSWORD_SIZE) {
            accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());
            connectionRef.get().notifyDisconnection();
            connectionRef.get().disconnect();
            return;
        }

        // The string is parsed only as a check and the parsed number is thrown away; "abc123"
        // throws NumberFormatException and takes the same teardown path as a bad length.
        try {
            if (password != null)
                Integer.valueOf(password);
        } catch (NumberFormatException nfe) {
            accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());
            connectionRef.get().notifyDisconnection();
            connectionRef.get().disconnect();
            return;
        }

        // Only a password that passed both checks reaches the connection, and it is sent as the
        // original string.
        if (connectionRef.get() != null)
            connectionRef.get().authenticate(password);
    }

    /**
     * Also passes the listener to the connection, so this class and the connection hold the same
     * listener.
     */
    public void setPeripheralAccessListener(PeripheralAccessListener listener) {
        Log.d(LOG_TAG, "setPeripheralAccessListener() is called...");
        accessListener = listener;

        if (connectionRef.get() != null)
            connectionRef.get().setPeripheralAccessListener(listener);
    }

    /**
     * Accepts only a value that appears in the TX power table of the peripheral's firmware family,
     * which is picked from the model number of the current peripheral.
     */
    public void changeTxPower(int txpower) {
        Log.d(LOG_TAG, "changeTxPower() : txpower : " + txpower);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        // checkState has already set the authenticated state on refusal; a refusal never happens
        // inside a batch, because the multiple-property state is accepted, so only the listener is
        // told.
        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        boolean flag = false;

        int txPowerArray[] = null;

        // The same model check is repeated at the write step below, so both the table and the
        // encoding follow the same firmware family.
        if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
            txPowerArray = TxPowerConverterForNordicBased.TXPOWER_ARRAY;
        } else {
            txPowerArray = TxPowerConverter.TXPOWER_ARRAY;
        }

        // Linear scan for an exact match; flag stays false when the value is missing from the
        // table.
        for (int power : txPowerArray) {
            if (txpower == power) {
                flag = true;
                break;
            }
        }

        // A failed single change goes back to authenticated so the next change is allowed; the
        // listener hears of the failure in either state.
        if (flag == false) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        // Re-reads the weak reference, which may have been cleared since the precondition check.
        if (connectionRef.get() != null) {
            // Nordic-based peripherals take the TX power value as given; others take its position
            // in TxPowerConverter's table.
            if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                connectionRef.get().writeTxPower(txpower);
            } else {
                int index = TxPowerConverter.convertTxPowerToIndex(txpower);

                // Indexes outside 0..15 are logged, return the state to authenticated and are
                // reported to the listener as a TX power change failure.
                if (index < 0 || index > 15) {
                    Log.d(LOG_TAG, "Not allowed power level.");
                    provider.setCurrentState(provider.getAuthenticatedState());
                    accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
                }

                connectionRef.get().writeTxPower(index);
            }
        }
    }

    /**
     * Follows the same flow as changeTxPower, with float intervals and an extra check that a model
     * number is known.
     */
    public void changeAdvertisementTimeInterval(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : interval : " + interval);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : state : " + provider.getCurrentState());

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        // Without a model number the firmware family cannot be told apart, so the change fails
        // before any table is picked.
        if (connectionRef.get().getCurrentPeripheral().getModelNumber() == null) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        boolean flag = false;

        float timeIntervalArray[] = null;


        if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
            timeIntervalArray = TimeIntervalConverterForNordicBased.INTERVAL_ARRAY;
        } else {
            timeIntervalArray = TimeIntervalConverter.INTERVAL_ARRAY;
        }


        // Floats are compared with ==, so the value must equal a table entry exactly; an interval
        // produced by arithmetic can miss an entry it looks equal to.
        for (float i : timeIntervalArray) {
            if (interval == i) {
                flag = true;
                break;
            }
        }

        if (flag == false) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        if (connectionRef.get() != null) {

            // Nordic-based peripherals receive the interval times ten, truncated to int, so 152.5
            // becomes 1525; others receive the table index from TimeIntervalConverter.
            if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                connectionRef.get().writeAdvertisementInterval((int)(interval * 10));
            } else {
                connectionRef.get().writeAdvertisementInterval(TimeIntervalConverter.convertTimeIntervalToIndex(interval));
            }
        }
    }

    /**
     * Accepts a UUID with or without dashes and sends it as a bare string of 32 hex digits.
     */
    public void changeProximityUUID(String uuid) {
        Log.d(LOG_TAG, "changeProximityUUID() : uuid : " + uuid + ", length : " + (uuid != null ? uuid.length() : 0));
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        Log.d(LOG_TAG, "changeProximityUUID() : state : " + provider.getCurrentState());

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        String uuidWithoutDash = null;

        // Every dash is removed wherever it sits, so dashes in unusual places are accepted as long
        // as 32 hex digits remain.
        if (uuid != null)
            uuidWithoutDash = uuid.replaceAll("-", "");

        Log.d(LOG_TAG, "changeProximityUUID() : uuidWithoutDash : " + uuidWithoutDash);

        // Rejects null, any length other than 32 and any non-hex character; upper and lower case
        // both pass and are sent as given.
        if (uuidWithoutDash == null || uuidWithoutDash.length() != UUID_LENGTH || uuidWithoutDash.matches("^[0-9a-fA-F]+$") == false) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeProximityUUID(uuidWithoutDash);
    }

    private void changeUUID2(String uuid) {
        Log.d(LOG_TAG, "changeUUID2() : uuid : " + uuid);
        testGlobalPrecondition();

        if (connectionRef.get() != null)
            connectionRef.get().writeSecondProximityUuid(uuid);
    }

    /**
     * Accepts 0 through 65535 inclusive; -1 or 65536 fail and are reported with the major change
     * event.
     */
    public void changeMajor(int major) {
        Log.d(LOG_TAG, "changeMajor() : major : " + major);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        if (major < 0 || major > MAJOR_MINOR_HIGHER_LIMIT) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeMajor(major);
    }

    /**
     * Same range and failure handling as changeMajor, reported with the minor change event.
     */
    public void changeMinor(int minor) {
        Log.d(LOG_TAG, "changeMinor() : minor : " + minor);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        if (minor < 0 || minor > MAJOR_MINOR_HIGHER_LIMIT) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeMinor(minor);
    }

    /**
     * Only the length of the new password is checked, so any six characters are sent. Each failure
     * raises two callbacks, onPasswordChangingFailed and then onChangingFailed.
     */
    public void changePassword(String password) {
        Log.d(LOG_TAG, "changePassword() is called...");
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
            return;
        }

        if (password == null || password.length() != PASSWORD_SIZE) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties, and the step fails
                connection.notifyMultipleChangeFailed();
            }

            accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writePassword(password);
    }

    /**
     * time must be non-null, since its fields are read once the state gate has passed.
     */
    public void changeCurrentTime(Time time) {
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + time);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_CURRENT_TIME));
            return;
        }

        // Hour must be 0..23 and minute 0..59, so 24:00 or 12:60 fail; inside a batch the failure
        // goes only to the listener, with no notice to the connection.
        if (time.getHour() < 0 || time.getHour() > 23 || time.getMinute() < 0 || time.getMinute() > 59) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_CURRENT_TIME));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeCurrentTime(time);
    }

    /**
     * Goes through the same checkState gate as the changes, so a read also moves an authenticated
     * state to single-property changing and is refused while another change is in progress.
     */
    public void readCurrentTime() {
        Log.d(LOG_TAG, "readCurrentTime()");

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().readCurrentTime();
    }

    /**
     * Same gate as readCurrentTime; a refusal is reported with the measured-power read event.
     */
    public void readMeasuredPower() {
        Log.d(LOG_TAG, "readMeasuredPower()");

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().readMeasuredPower();
    }

    /**
     * Start and end each need hour 0..23 and minute 0..59; their order is not compared, so a span
     * from 22:00 to 06:00 passes.
     */
    public void changeSleepTime(SleepTime sleepTime) {
        Log.d(LOG_TAG, "changeSleepTime() : sleepTime : " + sleepTime);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_SLEEP_TIME));
            return;
        }

        if (sleepTime.getStartTimeHour() < 0 || sleepTime.getStartTimeHour() > 23 || sleepTime.getStartTimeMinute() < 0 || sleepTime.getStartTimeMinute() > 59 ||
                sleepTime.getEndTimeHour() < 0 || sleepTime.getEndTimeHour() > 23 || sleepTime.getEndTimeMinute() < 0 || sleepTime.getEndTimeMinute() > 59) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_SLEEP_TIME));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeSleepTime(sleepTime);
    }

    public void changeBdName(String bdname) {
        Log.d(LOG_TAG, "changeBdName() : bdname : " + bdname);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_BDNAME));
            return;
        }

        Log.d(LOG_TAG, "changeBdName() : bytes.length : " + (bdname != null ? bdname.getBytes().length : 0));

        // The limit counts encoded bytes in the platform default charset, not characters: 31 bytes
        // pass and 32 fail, so under UTF-8 a 16-character name made of two-byte characters is
        // rejected.
        if (bdname == null || bdname.getBytes().length > 31) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_BDNAME));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeBdName(bdname);
    }

    public void changeLEDMode(int mode) {
        Log.d(LOG_TAG, "changeLEDMode() : mode : " + mode);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider provider = connection.getCentralStateProvider();

        if (checkState(connection, provider) == false) {
            provider.setCurrentState(provider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_LED_MODE));
            return;
        }

        // Four modes pass, -1, 0, 1 and 2; -2 and 3 fail.
        if (mode < -1 || mode > 2) {
            if (provider.getCurrentState() == provider.getChangingSinglePropertyState())
                provider.setCurrentState(provider.getAuthenticatedState());
            else if (provider.getCurrentState() == provider.getChangingMultiplePropertyState()) {
                // state stays unchanged while changing multiple properties
            }

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_LED_MODE));
            return;
        }

        if (connectionRef.get() != null)
            connectionRef.get().writeLEDMode(mode);
    }

    /**
     * Nothing is checked on the caller's thread, not even testGlobalPrecondition; the password is
     * handed with this writer to an AuthenticateTask that runs 500 ms later on the pool.
     */
    public void authenticateWithDelay(String password) {
        Log.d(LOG_TAG, "authenticateWithDelay() is called...");

        if (executorService.get() != null)
            executorService.get().schedule(new AuthenticateTask(this, password), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Each delayed change boxes a primitive value and pairs it with an event naming the property
     * in a ChangeTask bound to this writer; scheduling returns at once, so no failure reaches the
     * caller directly.
     */
    public void changeTxPowerWithDelay(int txpower) {
        Log.d(LOG_TAG, "changeTxPowerWithDelay() : txpower : " + txpower);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER), Integer.valueOf(txpower)), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeAdvertisementTimeIntervalWithDelay(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeIntervalWithDelay() : interval : " + interval);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL), Float.valueOf(interval)), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * A null uuid throws NullPointerException from this log line before anything is scheduled.
     */
    public void changeProximityUUIDWithDelay(String uuid) {
        Log.d(LOG_TAG, "changeProximityUUIDWithDelay() : uuid : " + uuid + ", length : " + uuid.length());

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID), uuid), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeMajorWithDelay(int major) {
        Log.d(LOG_TAG, "changeMajorWithDelay() : major : " + major);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR), Integer.valueOf(major)), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeMinorWithDelay(int minor) {
        Log.d(LOG_TAG, "changeMinorWithDelay() : minor : " + minor);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR), Integer.valueOf(minor)), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changePasswordWithDelay(String password) {
        Log.d(LOG_TAG, "changePasswordWithDelay() is called...");

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD), password), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeCurrentTimeWithDelay(Time time) {
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + time);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_CURRENT_TIME), time), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeSleepTimeWithDelay(SleepTime sleepTime) {
        Log.d(LOG_TAG, "changeSleepTimeWithDelay() : sleeptime : " + sleepTime);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_SLEEP_TIME), sleepTime), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeBdNameWithDelay(String bdname) {
        Log.d(LOG_TAG, "changeBdNameWithDelay() : bdname : " + bdname);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_BDNAME), bdname), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    public void changeLEDModeWithDelay(int mode) {
        Log.d(LOG_TAG, "changeLEDModeWithDelay() : mode : " + mode);

        if (executorService.get() != null)
            executorService.get().schedule(new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralEvent.CHANGE_LED_MODE), Integer.valueOf(mode)), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands this writer and the connection to the builder for batched changes; each argument reads
     * the weak reference again, so they are all null once the connection has been collected.
     */
    public MultiplePropertyChangeBuilder createMultiplePropertyChangeBuilder(OnChangeMultiplePropertyListener multiplePropertyListener) {
        return new MultiplePropertyChangeBuilder(this, connectionRef.get(), multiplePropertyListener, connectionRef.get(), connectionRef.get());
    }
}
