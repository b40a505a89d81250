package com.sysanex.sdk.time;

/**
 * A time of day that is written to a peripheral as its current time.
 */
public class Time {
    private int hour;
    private int minute;

    /**
     * @param hour   hour of the day, 0 to 23.
     * @param minute minute of the hour, 0 to 59.
     */
    public Time(int hour, int minute) {
        // Not checked here; the writer refuses an hour of 24 with change code 7.
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
