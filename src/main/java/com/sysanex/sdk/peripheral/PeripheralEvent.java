/*
 * Carries a peripheral setting change or read request as an int event code plus an optional string
 * value, and moves it across Android process boundaries through Parcelable. Instances are built by
 * the static createEvent factories or rebuilt by CREATOR when unparcelling. writeToParcel and
 * readFromParcel must keep the same field order, int first and string second. The value stays null
 * when the one-argument factory is used.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralEvent implements Parcelable {

    private final String LOG_TAG = PeripheralEvent.class.getSimpleName();

    /**
     * Settings-change codes run from 0x0001 to 0x000A, while the read codes start at 0x0064 (100),
     * leaving a gap between the two groups.
     */
    public static final int CHANGE_UNKNWON = 0x0000;
    public static final int CHANGE_TX_POWER = 0x0001;
    public static final int CHANGE_PROXIMITY_UUID = 0x0002;

    public static final int CHANGE_MAJOR = 0x0003;
    public static final int CHANGE_MINOR = 0x0004;
    public static final int CHANGE_ADVERTISEMENT_INTERVAL = 0x0005;
    public static final int CHANGE_PASSWORD = 0x0006;
    public static final int CHANGE_CURRENT_TIME = 0x0007;
    public static final int CHANGE_SLEEP_TIME = 0x0008;
    public static final int CHANGE_BDNAME = 0x0009;
    public static final int CHANGE_LED_MODE = 0x000A;

    public static final int READ_CURRENT_TIME = 0x0064;
    public static final int READ_MEASURED_POWER = 0x0065;

    // Variable
    private int event;
    /**
     * May be null; Parcel.writeString and readString carry a null value across unchanged.
     */
    private String value;

    /**
     * Protected, so callers outside the package or subclasses go through createEvent instead.
     */
    protected PeripheralEvent(int event) {
        this.event = event;
    }

    protected PeripheralEvent(int event, String value) {
        this.event = event;
        this.value = value;
    }

    /**
     * Called by CREATOR; the fields are filled in the order readFromParcel reads them.
     */
    public PeripheralEvent(Parcel in) {
        this.readFromParcel(in);
    }

    public int getEvent() {
        return this.event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Maps the code to its constant name and appends the value; for example, event 0x0003 with
     * value "7" gives "CHANGE_MAJOR, value : 7". Codes with no case here, including
     * CHANGE_UNKNWON, return null rather than a string.
     */
    public String toString() {
        String eventStr = "";

        switch (event) {
            case CHANGE_TX_POWER:
                eventStr = "CHANGE_TX_POWER";
                break;
            case CHANGE_PROXIMITY_UUID:
                eventStr = "CHANGE_PROXIMITY_UUID";
                break;
            case CHANGE_MAJOR:
                eventStr = "CHANGE_MAJOR";
                break;
            case CHANGE_MINOR:
                eventStr = "CHANGE_MINOR";
                break;
            case CHANGE_ADVERTISEMENT_INTERVAL:
                eventStr = "CHANGE_ADVERTISEMENT_INTERVAL";
                break;
            case CHANGE_PASSWORD:
                eventStr = "CHANGE_PASSWORD";
                break;
            case CHANGE_CURRENT_TIME:
                eventStr = "CHANGE_CURRENT_TIME";
                break;
            case CHANGE_SLEEP_TIME:
                eventStr = "CHANGE_SLEEP_TIME";
                break;
            case CHANGE_BDNAME:
                eventStr = "CHANGE_BDNAME";
                break;
            case CHANGE_LED_MODE:
                eventStr = "CHANGE_LED_MODE";
                break;
            case READ_CURRENT_TIME:
                eventStr = "READ_CURRENT_TIME";
                break;
            case READ_MEASURED_POWER:
                eventStr = "READ_MEASURED_POWER";
                break;
            default:
                return null;
        }

        return eventStr + ", value : " + this.value;
    }

    public static PeripheralEvent createEvent(int event) {
        return new PeripheralEvent(event);
    }

    public static PeripheralEvent createEvent(int event, String value) {
        return new PeripheralEvent(event, value);
    }

    /**
     * Reads in the same order writeToParcel writes; reordering either method breaks every parcel
     * round trip.
     */
    protected void readFromParcel(Parcel in) {
        this.event = in.readInt();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because neither field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.event);
        out.writeString(this.value);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PeripheralEvent createFromParcel(Parcel in) {
            return new PeripheralEvent(in);
        }

        public PeripheralEvent[] newArray(int size) {
            return new PeripheralEvent[size];
        }
    };
}
