package com.sysanex.sdk.time;

/**
 * The span of the day in which a peripheral sleeps, from its start time to its end time.
 */
public class SleepTime {
    /**
     * Hours run 0 to 23 and minutes 0 to 59. The writer refuses an end minute of 60 with code 8. A
     * start later than the end, as 22:15 to 6:45, is accepted.
     */
    private int startTimeHour;
    private int startTimeMinute;
    private int endTimeHour;
    private int endTimeMinute;

    /**
     * Nothing is checked here; the writer checks the values when they are sent.
     */
    public SleepTime(int startTimeHour, int startTimeMinute, int endTimeHour, int endTimeMinute) {
        this.startTimeHour = startTimeHour;
        this.startTimeMinute = startTimeMinute;
        this.endTimeHour = endTimeHour;
        this.endTimeMinute = endTimeMinute;
    }

    public int getStartTimeHour() {
        return startTimeHour;
    }

    public int getStartTimeMinute() {
        return startTimeMinute;
    }

    public int getEndTimeHour() {
        return endTimeHour;
    }

    public int getEndTimeMinute() {
        return endTimeMinute;
    }
}
