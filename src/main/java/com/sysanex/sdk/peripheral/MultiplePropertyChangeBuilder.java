/*
 * Queues changes to up to six peripheral properties, at most one per kind, each storing the value
 * read from the peripheral when it was queued, and writes them to the device one at a time on a
 * background thread, with each write posted to the main looper. A commit thread moves the central
 * state from authenticated to the changing-multiple-property state, installs a fresh one-permit
 * semaphore and acquires it before every write. As a result, a write is issued only after the
 * previous permit has come back, and a set fail flag stops the run. On failure it records the
 * index of the last written action. It then either starts a rollback thread that writes the stored
 * previous values back in reverse order, or returns to authenticated so that resume() can restart
 * from that index. The listener learns the outcome through a completed callback or a failed
 * callback whose reason is -1 for a commit failure, 1 for a finished rollback and 0 for a rollback
 * that stopped.
 */
package com.sysanex.sdk.peripheral;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Configure multiple property change builder.
 */
public class MultiplePropertyChangeBuilder {
    private final String TAG = MultiplePropertyChangeBuilder.class.getSimpleName();

    private BluetoothGattWriter writer;
    private CentralStateProviderGetter stateProviderGetter;

    /**
     * Read only in addChangeAction, so the values a rollback restores are the ones the peripheral
     * had when each action was queued, not when commit() ran.
     */
    private PeripheralProvider peripheralProvider;

    /**
     * May be null; each callback site checks it before calling.
     */
    private OnChangeMultiplePropertyListener multiplePropertyListener;
    /**
     * Queued actions in the order they were added, which is also the write order; positions in
     * this list are what rollbackIndex and a resume start index count.
     */
    private LinkedList<ChangeAction> changeActions;

    /**
     * Kept so that commit() and resume() refuse to start while an earlier commit thread is still
     * alive; rollbackTask below does the same for rollback().
     */
    private CommitTask commitTask;
    private RollbackTask rollbackTask;

    private boolean rollbackIfFail;
    private int failedActionIndex;
    /**
     * Index of the last action written when a commit saw the fail flag; the rollback covers
     * positions 0 to this index and resume() restarts at it.
     */
    private int rollbackIndex;

    /**
     * Supplies the binary semaphore that paces the writes and the flag that marks a failed write;
     * both task types read it through this field.
     */
    private MultipleChangeBinarySemaphore multipleChangeLock;

    /**
     * Action codes; addChangeAction accepts only values from CHANGE_TX_POWER to CHANGE_PASSWORD,
     * that is 1 to 6.
     */
    public static final int CHANGE_TX_POWER = 1;
    public static final int CHANGE_PROXIMITY_UUID = 2;
    public static final int CHANGE_MAJOR = 3;
    public static final int CHANGE_MINOR = 4;
    public static final int CHANGE_ADVERTISEMENT_INTERVAL = 5;
    public static final int CHANGE_PASSWORD = 6;

    /**
     * Configure multiple property change builder.
     *
     * @param writer Writer for the GATT characteristics.
     * @param stateProviderGetter Getting {@link CentralStateProvider} instance.
     * @param multiplePropertyListener OnChangeMultiplePropertyListener
     * @param multipleChangeLock MultipleChangeBinarySemaphore
     * @param peripheralProvider PeripheralProvider
     */
    public MultiplePropertyChangeBuilder(BluetoothGattWriter writer,
                                  CentralStateProviderGetter stateProviderGetter,
                                  OnChangeMultiplePropertyListener multiplePropertyListener,
                                  MultipleChangeBinarySemaphore multipleChangeLock,
                                  PeripheralProvider peripheralProvider) {
        this.changeActions = new LinkedList<ChangeAction>();
        // -1 means nothing to roll back: getRollbackActionList then returns an empty list and
        // resume() starts at position 0.
        this.rollbackIndex = -1;
        this.failedActionIndex = -1;
        this.rollbackIfFail = false;

        this.writer = writer;
        this.stateProviderGetter = stateProviderGetter;
        this.multiplePropertyListener = multiplePropertyListener;
        this.multipleChangeLock = multipleChangeLock;
        this.peripheralProvider = peripheralProvider;
    }

    @Override
    public String toString() {
        // With a queued major change from 3 to 5 this gives "[(action : CHANGE_MAJOR, toValue : 5,
        // previousValue : 3)]"; an empty queue gives "[]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (ChangeAction c : changeActions) {
            sb.append("(");
            sb.append(c.toString());
            sb.append(")");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Get snapshot about change actions.
     *
     * @return Snapshot in string.
     */
    public String snapshot() {
        // Builds the same text as toString().
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (ChangeAction c : changeActions) {
            sb.append("(");
            sb.append(c.toString());
            sb.append(")");
        }
        sb.append("]");

        return sb.toString();
    }

    /*
    * Add change action into changeActions
    * @param changeAction index of the action.
    * @param value
    */
    public <T> boolean addChangeAction(int changeAction, T value) {
        Log.d(TAG, "addChangeAction() : changeAction : " + changeAction + ", value : " + value);

        // Codes outside 1..6 are refused with false and nothing is queued.
        if (changeAction < CHANGE_TX_POWER || changeAction > CHANGE_PASSWORD) {
            return false;
        }

        // One action per code: adding CHANGE_MAJOR a second time returns false and the first value
        // stays queued.
        for (ChangeAction c : changeActions) {
            if (c.getAction() == changeAction) {
                return false;
            }
        }

        // Previous value is got here for getting previous values before doing commit().
        Peripheral peripheral = peripheralProvider.getPeripheral();

        // The switch default is never reached, since the range check above already returned for
        // other codes.
        Object previousValue = null;
        switch (changeAction) {
            case CHANGE_TX_POWER:
                previousValue = peripheral.getCharacteristics().getTxPower();
                break;
            case CHANGE_PROXIMITY_UUID:
                previousValue = peripheral.getProximityUUID();
                break;
            case CHANGE_MAJOR:
                previousValue = peripheral.getMajor();
                break;
            case CHANGE_MINOR:
                previousValue = peripheral.getMinor();
                break;
            case CHANGE_ADVERTISEMENT_INTERVAL:
                previousValue = peripheral.getCharacteristics().getAdvertisementIntervalTime();
                break;
            case CHANGE_PASSWORD:
                previousValue = peripheralProvider.getPassword();
                break;
            default:
                break;
        }

        // Appending fixes this action's index, which rollbackIndex and the resume start index
        // refer to.
        changeActions.addLast(new ChangeAction<T>(changeAction, value, previousValue));

        return true;
    }

    /**
     * Do change multiple properties
     *
     * @param rollbackIfFail Flag whether roll back when something is failed.
     * @return Boolean Function execution result.
     */
    public boolean commit(boolean rollbackIfFail) {
        Log.d(TAG, "commit() : rollbackIfFail : " + rollbackIfFail);

        // A new thread is started only when none exists or the last one has finished; otherwise
        // false is returned and the running commit goes on unchanged. Every commit starts again at
        // position 0.
        if (commitTask == null) {
            commitTask = new CommitTask(rollbackIfFail, this.multipleChangeLock, 0);
            commitTask.start();
            return true;
        } else if (commitTask.isAlive() == false) {
            commitTask = new CommitTask(rollbackIfFail, this.multipleChangeLock, 0);
            commitTask.start();
            return true;
        }

        return false;
    }

    /**
     * Roll back the properties changed up to the rollback index.
     *
     * @return Boolean Function execution result.
     */
    public boolean rollback() {
        Log.d(TAG, "rollback() is called...");

        // The task captures rollbackIndex now; with -1 (no failure seen) its list is empty, so it
        // only switches the state and reports reason 1 with index -1.
        if (rollbackTask == null) {
            rollbackTask = new RollbackTask(rollbackIndex, this.multipleChangeLock);
            rollbackTask.start();
            return true;
        } else if (rollbackTask.isAlive() == false) {
            rollbackTask = new RollbackTask(rollbackIndex, this.multipleChangeLock);
            rollbackTask.start();
            return true;
        }

        return false;
    }

    /**
     * Continue committing from the rollback index, without rollback on failure.
     */
    public boolean resume() {
        Log.d(TAG, "resume() is called...");

        if (commitTask == null) {
            // Starts at rollbackIndex, so the action that was last written when the failure was
            // seen is written again. Example: with A, B, C and a failure seen after B,
            // rollbackIndex is 1, so A is skipped and B then C are written.
            commitTask = new CommitTask(false, this.multipleChangeLock, rollbackIndex);
            commitTask.start();
            return true;
        } else if (commitTask.isAlive() == false) {
            commitTask = new CommitTask(false, this.multipleChangeLock, rollbackIndex);
            commitTask.start();
            return true;
        }

        return false;
    }

    /*
     * Writes the new or, if backToOld is set, the previous value of the action on the main thread.
     */
    private void internalChange(final ChangeAction action, final boolean backToOld) {
        // Each write runs later on the main thread; the calling commit or rollback thread does not
        // wait for it here, only at its next semaphore acquire.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                switch (action.getAction()) {
                    case CHANGE_TX_POWER:
                        if (backToOld == true) {
                            // The stored value must be an Integer for tx power, major and minor, a
                            // String for UUID and password, and a Float for the interval.
                            // Otherwise the cast throws on the main thread.
                            writer.changeTxPowerWithDelay((int) action.getPreviousValue());
                        } else {
                            writer.changeTxPowerWithDelay((int) action.getToValue());
                        }
                        break;
                    case CHANGE_PROXIMITY_UUID:
                        if (backToOld == true) {
                            writer.changeProximityUUIDWithDelay((String) action.getPreviousValue());
                        } else {
                            writer.changeProximityUUIDWithDelay((String) action.getToValue());
                        }
                        break;
                    case CHANGE_MAJOR:
                        if (backToOld == true) {
                            writer.changeMajorWithDelay((int) action.getPreviousValue());
                        } else {
                            writer.changeMajorWithDelay((int) action.getToValue());
                        }
                        break;
                    case CHANGE_MINOR:
                        if (backToOld == true) {
                            writer.changeMinorWithDelay((int) action.getPreviousValue());
                        } else {
                            writer.changeMinorWithDelay((int) action.getToValue());
                        }
                        break;
                    case CHANGE_ADVERTISEMENT_INTERVAL:
                        if (backToOld == true) {
                            // Float is needed here, not Integer, since the value is unboxed
                            // through a cast to float.
                            writer.changeAdvertisementTimeIntervalWithDelay((float) action.getPreviousValue());
                        } else {
                            writer.changeAdvertisementTimeIntervalWithDelay((float) action.getToValue());
                        }
                        break;
                    case CHANGE_PASSWORD:
                        if (backToOld == true) {
                            writer.changePasswordWithDelay((String) action.getPreviousValue());
                        } else {
                            writer.changePasswordWithDelay((String) action.getToValue());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Class for a change action.
     */
    private class ChangeAction<T> {
        private int action;
        private T toValue;
        /**
         * Whatever the peripheral getter returned when the action was queued; restored unchanged
         * by a rollback.
         */
        private Object previousValue;

        public ChangeAction(int action, T toValue, Object previousValue) {
            this.action = action;
            this.toValue = toValue;
            this.previousValue = previousValue;
        }

        public int getAction() {
            return this.action;
        }

        /**
         * Returns null only for codes outside 1..6, which addChangeAction never stores.
         */
        public String getActionInString() {

            String stringActionName = null;
            switch (action) {
                case CHANGE_TX_POWER:
                    stringActionName = "CHANGE_TX_POWER";
                    break;
                case CHANGE_PROXIMITY_UUID:
                    stringActionName = "CHANGE_PROXIMITY_UUID";
                    break;
                case CHANGE_MAJOR:
                    stringActionName = "CHANGE_MAJOR";
                    break;
                case CHANGE_MINOR:
                    stringActionName = "CHANGE_MINOR";
                    break;
                case CHANGE_ADVERTISEMENT_INTERVAL:
                    stringActionName = "CHANGE_ADVERTISEMENT_INTERVAL";
                    break;
                case CHANGE_PASSWORD:
                    stringActionName = "CHANGE_PASSWORD";
                    break;
                default:
                    break;
            }

            return stringActionName;

        }

        public T getToValue() {
            return this.toValue;
        }

        public Object getPreviousValue() {
            return this.previousValue;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("action : ").append(getActionInString());
            sb.append(", toValue : ").append(toValue);
            sb.append(", previousValue : ").append(previousValue);

            return sb.toString();
        }
    }

    /**
     * Task for rolling back changed properties.
     */
    private class RollbackTask extends Thread {
        private final String TAG = RollbackTask.class.getSimpleName();

        private MultipleChangeBinarySemaphore lock;
        /**
         * Shadows the builder's field, so this task and its callbacks use the index captured at
         * construction even if a later commit changes the builder's value.
         */
        private int rollbackIndex;

        public RollbackTask(int rollbackIndex, MultipleChangeBinarySemaphore lock) {
            this.rollbackIndex = rollbackIndex;
            this.lock = lock;

            this.setName(TAG);
        }

        public void run() {

            CentralStateProvider centralStateProvider = stateProviderGetter.getCentralStateProvider();

            // A rollback called after a commit has ended in the authenticated state runs its
            // restores as a multiple change too, so that each one releases the semaphore.
            if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatedState()) {
                centralStateProvider.setCurrentState(centralStateProvider.getChangingMultiplePropertyState());
            }

            // The failure that started the rollback is cleared, so the first restore goes ahead.
            multipleChangeLock.resetChangeFailFlag();

            // Actions up to rollbackIndex, in reverse order.
            LinkedList<ChangeAction> rollbackActionlist = getRollbackActionList();
            // The loop runs the restores in order; the while(true) ends at the list end or on
            // interrupt.
            Iterator<ChangeAction> iterator = rollbackActionlist.iterator();

            try {
                while (true) {
                    // interrupted() clears the thread's interrupt flag as it reads it.
                    if (interrupted() == true || iterator.hasNext() == false) {
                        break;
                    }

                    // The first acquire waits until the commit thread has given back its permit;
                    // later ones wait for the previous restore to give it back.
                    multipleChangeLock.getBinarySemaphore().acquire();

                    // A restore that failed stops the rollback: state back to authenticated,
                    // reason 0 reported, and the permit returned so a later commit or rollback can
                    // take it.
                    if (multipleChangeLock.changeFailed() == true) {

                        changeStateToAuthenticatedState(centralStateProvider);

                        if (multiplePropertyListener != null) {
                            triggerFailureEventWithRollbackFail();

                            multipleChangeLock.getBinarySemaphore().release();

                            return;
                        }
                    }

                    // Restores the previous value of the next action, the latest queued first.
                    ChangeAction action = iterator.next();
                    internalChange(action, true);
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting: reports a failed rollback and frees the permit, which
                // it would otherwise leave taken.
                Log.e(TAG, "run() : exception : " + e.getMessage());
                changeStateToAuthenticatedState(centralStateProvider);

                if (multiplePropertyListener != null) {
                    triggerFailureEventWithRollbackFail();
                    multipleChangeLock.getBinarySemaphore().release();
                }

                return;
            }

            try {
                // Waits until the last restore has given back the permit before leaving the
                // changing state.
                multipleChangeLock.getBinarySemaphore().acquire();

                changeStateToAuthenticatedState(centralStateProvider);
                // Released so that a later rollback() can acquire it.
                multipleChangeLock.getBinarySemaphore().release();

                if (multiplePropertyListener == null) {
                    //if listener is null
                    //do nothing
                    return;
                }

                if (interrupted() == true) {
                    triggerFailureEventWithRollbackFail();
                    return;
                }

                // Reason 1: every action in the list was restored; the index is the one this
                // rollback covered up to.
                multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, rollbackIndex, 1);
            } catch (InterruptedException e) {
                Log.e(TAG, "run() : exception : " + e.getMessage());
                triggerFailureEventWithRollbackFail();
            }
        }

        /**
         * Reason 0 marks a rollback that did not finish.
         */
        private void triggerFailureEventWithRollbackFail() {
            if (multiplePropertyListener != null) {
                multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, rollbackIndex, 0);
            }
        }

        /**
         * Takes positions 0 to rollbackIndex and reverses them: with A, B, C and index 1 the
         * result is B, A; with -1 it is empty.
         */
        private LinkedList<ChangeAction> getRollbackActionList() {
            LinkedList<ChangeAction> actionList = new LinkedList<ChangeAction>();

            int count = 0;
            Iterator<ChangeAction> iterator = MultiplePropertyChangeBuilder.this.changeActions.iterator();
            while (true) {

                if (iterator.hasNext() == false || count > rollbackIndex) {
                    break;
                }
                // addFirst builds the reversed order so the latest write is undone first.
                actionList.addFirst(iterator.next());

                count++;
            }

            return actionList;
        }

        /**
         * Changes the state only from the changing-multiple-property state; any other state is
         * left as it is.
         */
        private void changeStateToAuthenticatedState(CentralStateProvider centralStateProvider) {
            if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            }
        }
    }

    /**
     * Commit task for changing multiple properties.
     */
    private class CommitTask extends Thread {
        private final String TAG = CommitTask.class.getSimpleName();

        private boolean rollbackIfFail;
        private MultipleChangeBinarySemaphore lock;
        /**
         * Number of leading actions skipped; 0 for commit(), rollbackIndex for resume().
         */
        private int startIndex;

        /**
         * Create commit task for changing multiple properties.
         *
         * @param rollbackIfFail Flag whether roll back when something is failed.
         * @param lock MultipleChangeBinarySemaphore
         * @param startIndex Index for starting indices on change list.
         */
        public CommitTask(boolean rollbackIfFail,
                          MultipleChangeBinarySemaphore lock,
                          int startIndex) {
            this.rollbackIfFail = rollbackIfFail;
            this.lock = lock;
            this.startIndex = startIndex;

            this.setName(TAG);
        }

        @Override
        public void run() {
            CentralStateProvider centralStateProvider = stateProviderGetter.getCentralStateProvider();

            // A commit runs only from the authenticated state; otherwise the listener gets a -1
            // failure and nothing is written.
            if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatedState()) {
                centralStateProvider.setCurrentState(centralStateProvider.getChangingMultiplePropertyState());

                // A new semaphore with one permit is set for each commit, so the first acquire
                // never blocks and permits left over from an earlier run do not carry over; nor
                // does the failure that ended an earlier run.
                multipleChangeLock.setBinarySemaphore(new Semaphore(1));
                multipleChangeLock.resetChangeFailFlag();

                if (changeAllProperties(centralStateProvider, startIndex) == false) {
                    return;
                }

            } else {
                // Reports the builder's current rollbackIndex, which is -1 if no failure has been
                // seen yet.
                triggerFailureEvent();
            }
        }

        /**
         * Returns false when the loop stops on a failure or an interrupt exception, or when a
         * final failure starts a rollback; otherwise it returns true after the listener has been
         * told.
         */
        private boolean changeAllProperties(CentralStateProvider centralStateProvider, int startIndex) {

            // Apply the change actions in order.
            Iterator<ChangeAction> iterator = MultiplePropertyChangeBuilder.this.changeActions.iterator();

            int count = 0;
            try {
                // To do commit from last point, skip last commit actions.
                while (count < startIndex) {
                    if (iterator.hasNext() == true) {
                        iterator.next();
                    }
                    count++;
                }

                while (true) {
                    // interrupted() clears the flag, so a break here does not itself make the
                    // acquire below throw.
                    if (interrupted() == true) {
                        break;
                    }

                    if (iterator.hasNext() == false) {
                        break;
                    }

                    // The first acquire takes the fresh permit at once; each later one blocks
                    // until the permit taken for the previous write is released.
                    multipleChangeLock.getBinarySemaphore().acquire();

                    // If some action is failed, it stops do another change actions.
                    if (multipleChangeLock.changeFailed() == true) {

                        // count is the number of actions written so far, so this is the index of
                        // the last one: with A, B written, count is 2 and rollbackIndex 1.
                        rollbackIndex = count - 1;

                        // On the rollback branch the state stays changing-multiple-property, so
                        // the rollback task keeps it and leaves it at the end.
                        if (rollbackIfFail == true) {
                            // rollback all properties only if changed ones.
                            rollback();
                        } else {
                            // Back to authenticated, so that resume() can go on from here.
                            changeStateToAuthenticatedState(centralStateProvider);
                            triggerFailureEvent();
                        }

                        // Frees the permit taken above; a rollback task started just before has
                        // its first acquire waiting on exactly this.
                        multipleChangeLock.getBinarySemaphore().release();

                        return false;
                    }

                    // Writes the new value of the next action; the loop then counts it as written.
                    ChangeAction action = iterator.next();
                    internalChange(action, false);

                    count++;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "run() : exception1 : " + e.getMessage());

                changeStateToAuthenticatedState(centralStateProvider);
                triggerFailureEvent();

                return false;
            }

            try {
                // Waits until the last write gives back the permit; with an empty queue the fresh
                // permit is taken at once and completion is reported.
                multipleChangeLock.getBinarySemaphore().acquire();

                // A failure of the last action is handled as one inside the loop is.
                if (multipleChangeLock.changeFailed() == true) {
                    // The same index rule as in the loop: with three actions written, count is 3
                    // and rollbackIndex 2.
                    rollbackIndex = count - 1;

                    if (rollbackIfFail == true) {
                        rollback();
                        multipleChangeLock.getBinarySemaphore().release();

                        return false;
                    }
                }

                // A final failure without rollback also reaches here and is reported as a failure
                // below.
                changeStateToAuthenticatedState(centralStateProvider);

                if (multiplePropertyListener != null) {
                    if (interrupted() || multipleChangeLock.changeFailed() == true) {
                        // Reports the last written index with reason -1: count 3 gives 2, and the
                        // guard keeps the index at 0 instead of -1 when nothing was written.
                        multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, (count == 0 ? 0 : count - 1), -1);
                    } else {
                        multiplePropertyListener.onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder.this);
                    }
                }

                // Released so that a later rollback() can acquire it.
                multipleChangeLock.getBinarySemaphore().release();
            } catch (InterruptedException e) {
                Log.e(TAG, "run() : exception2 : " + e.getMessage());

                changeStateToAuthenticatedState(centralStateProvider);
                triggerFailureEvent();

                return false;
            }

            return true;
        }

        /**
         * Same rule as the rollback task's method: only the changing-multiple-property state is
         * moved back to authenticated.
         */
        private void changeStateToAuthenticatedState(CentralStateProvider centralStateProvider) {
            if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            }
        }

        /**
         * Trigger change failure.
         */
        private void triggerFailureEvent() {
            // Reason -1 marks a commit that failed without a rollback.
            if (multiplePropertyListener != null) {
                multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this,
                        MultiplePropertyChangeBuilder.this.rollbackIndex, -1);
            }
        }
    }
}
