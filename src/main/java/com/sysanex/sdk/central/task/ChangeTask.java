/*
 * Applies one property change through a writer on the main thread. call() resolves the weakly held
 * writer and returns early if it is gone. Otherwise it posts a runnable that picks the writer
 * method by the event code and casts the stored value to that method's type. call() returns before
 * the change runs, so its result only means the change was queued.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * T must match the type the event code casts to: Integer, String, Float, Time or SleepTime.
 */
public class ChangeTask<T> implements Callable<Void> {
    /**
     * Weak, so a queued task does not keep the writer alive.
     */
    private WeakReference<BluetoothGattWriter> writerRef;
    private PeripheralChangeEvent event;
    private T value;

    public ChangeTask (BluetoothGattWriter writer,
                       PeripheralChangeEvent event,
                       T value) {

        this.writerRef = new WeakReference<BluetoothGattWriter>(writer);
        this.event = event;
        this.value = value;
    }

    @Override
    public Void call() throws Exception {
        // Held strongly from here, so the writer checked here is the one the posted change uses.
        final BluetoothGattWriter writer = writerRef.get();
        if (writer == null) {
            return null;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cases mix codes from PeripheralChangeEvent and PeripheralEvent; Java requires
                // all case labels to be distinct constants, so the two sets cannot share a value
                // here.
                switch(event.getEvent()) {
                    case PeripheralChangeEvent.CHANGE_TX_POWER:
                        // A value of the wrong type throws ClassCastException here, on the main
                        // thread, not in call(); for example, CHANGE_TX_POWER with a String fails
                        // this way.
                        writer.changeTxPower((Integer) value);

                        break;

                    case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
                        writer.changeProximityUUID((String) value);

                        break;

                    case PeripheralChangeEvent.CHANGE_MAJOR:
                        writer.changeMajor((Integer) value);

                        break;

                    case PeripheralChangeEvent.CHANGE_MINOR:
                        writer.changeMinor((Integer) value);

                        break;

                    case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
                        writer.changeAdvertisementTimeInterval((Float) value);

                        break;

                    case PeripheralChangeEvent.CHANGE_PASSWORD:
                        writer.changePassword((String) value);

                        break;

                    case PeripheralEvent.CHANGE_CURRENT_TIME:
                        writer.changeCurrentTime((Time) value);

                        break;

                    case PeripheralEvent.CHANGE_SLEEP_TIME:
                        writer.changeSleepTime((SleepTime) value);

                        break;

                    case PeripheralEvent.CHANGE_BDNAME:
                        writer.changeBdName((String) value);

                        break;

                    case PeripheralEvent.CHANGE_LED_MODE:
                        writer.changeLEDMode((Integer) value);

                        break;

                    // Unknown event codes are ignored, so nothing is written and no error is
                    // raised.
                    default:
                        break;
                }
            }
        });

        return null;
    }
}
