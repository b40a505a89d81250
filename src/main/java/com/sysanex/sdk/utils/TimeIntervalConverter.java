package com.sysanex.sdk.utils;

/**
 * Maps between an advertising interval index and its time value in the table below.
 */
public class TimeIntervalConverter {

    /**
     * Index order matters: the device stores the index, so reordering entries changes every
     * decoded interval.
     */
    public static float[] INTERVAL_ARRAY = {0.2f, 0.3f, 0.5f, 1.0f, 2.0f, 5.0f, 10.0f, 15.0f, 20.0f};

    /**
     * Converts the advertisement interval index to time.
     *
     * @param index advertisement interval index of the device.
     * @return this method returns the time corresponding to the interval index.
     */
    public static float convertIndexToTimeInterval(int index) {
        // No bounds check; indexes outside 0 to 8 throw.
        return INTERVAL_ARRAY[index];
    }

    /**
     * Converts the advertisement interval time to index.
     *
     * @param interval advertisement interval time of the device.
     * @return this method returns the index corresponding to the interval time.
     */
    public static int convertTimeIntervalToIndex(float interval) {
        int tempIndex = -1;

        int arrayLength = INTERVAL_ARRAY.length;
        for (int index = 0; index < arrayLength; index++) {
            // Exact float comparison: 0.2f matches, but a computed value like 0.1f + 0.1f may not,
            // returning -1.
            if (interval == INTERVAL_ARRAY[index]) {
                tempIndex = index;
                break;
            }
        }

        return tempIndex;
    }
}
