package com.sysanex.sdk.utils;

/**
 * Time Interval Converter For Nordic-based beacon library.
 */
public class TimeIntervalConverterForNordicBased {

    //Time interval array for Nordic-based beacon library.
    public static float[] INTERVAL_ARRAY = {0.1f, 0.2f, 0.5f, 1.0f, 2.0f, 5.0f, 10.0f, 20.0f};

    /**
     * Gets the stored advertising interval whose value is floating point.
     *
     * @param position the item position
     * @return the (floating point) advertising interval
     */
    public static float convertIndexToTimeInterval(int position) {
        // Position must be 0 to 7; anything else throws ArrayIndexOutOfBoundsException.
        return INTERVAL_ARRAY[position];
    }

    /**
     * Gets the advertising interval index when the advertising interval is given.
     *
     * @param timeInterval the advertising interval
     * @return the advertising interval index stored in an array
     */
    public static int convertTimeIntervalToIndex(float timeInterval) {
        int index = -1;
        final int length = INTERVAL_ARRAY.length;

        for (int i = 0; i < length; i++) {
            // Exact float equality: 0.1f matches index 0, but a computed value such as 0.3f - 0.2f
            // does not.
            if (timeInterval == INTERVAL_ARRAY[i]) {
                index = i;
                break;
            }
        }

        // -1 means no match; callers must check before using it as a position.
        return index;
    }
}
