package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * T must match the type the event code casts to: Integer, String, Float, Time or SleepTime.
 */
public class ChangeTask<T> implements Callable<Void> {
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
                // event codes: 1 tx power, 2 proximity UUID, 3 major, 4 minor,
                // 5 advertisement interval, 6 password, 7 current time, 8 sleep time,
                // 9 BD name, 10 LED mode
                switch(event.getEvent()) {
                    case 1:
                        writer.changeTxPower((Integer) value);

                        break;

                    case 2:
                        writer.changeProximityUUID((String) value);

                        break;

                    case 3:
                        writer.changeMajor((Integer) value);

                        break;

                    case 4:
                        writer.changeMinor((Integer) value);

                        break;

                    case 5:
                        writer.changeAdvertisementTimeInterval((Float) value);

                        break;

                    case 6:
                        writer.changePassword((String) value);

                        break;

                    case 7:
                        writer.changeCurrentTime((Time) value);

                        break;

                    case 8:
                        writer.changeSleepTime((SleepTime) value);

                        break;

                    case 9:
                        writer.changeBdName((String) value);

                        break;

                    case 10:
                        writer.changeLEDMode((Integer) value);

                        break;

                    default:
                        break;
                }
            }
        });

        return null;
    }
}
