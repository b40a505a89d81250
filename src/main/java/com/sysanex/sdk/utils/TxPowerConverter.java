package com.sysanex.sdk.utils;

/**
 * Converts between transmit power levels and device index values.
 */
public class TxPowerConverter {

    /**
     * Transmit powers in dBm that convertTxPowerToIndex accepts.
     */
    public static final int[] TXPOWER_ARRAY = {-23, -19, -16, -12, -9, -5, 0, 4};

    /**
     * Converts the transmit power value to index.
     *
     * @param txpower transmit power of the device.
     * @return this method returns the index corresponding to the transmit power.
     */
    public static int convertTxPowerToIndex(int txpower) {

        // Only even indexes are produced except 13 and 15, the same values convertIndexToTxPower
        // uses for 0 and 4.
        switch (txpower) {
            case -23:   return 0;
            case -19:   return 2;
            case -16:   return 4;
            case -12:   return 6;
            case -9:    return 8;
            case -5:    return 10;
            case 0:     return 13;
            case 4:     return 15;
        }

        // -1 marks a power with no index.
        return -1;
    }

    /**
     * Converts the transmit power index to value.
     *
     * @param index transmit power index of the device.
     * @return this method returns the transmit power corresponding to the index.
     */
    public static int convertIndexToTxPower(int index) {

        // Several indexes share one power, so a round trip maps index 1 to -23 and back to 0.
        switch (index) {
            case 0:     return -23;
            case 1:     return -23;
            case 2:     return -19;
            case 3:     return -19;
            case 4:     return -16;
            case 5:     return -16;
            case 6:     return -12;
            case 7:     return -12;
            case 8:     return -9;
            case 9:     return -9;
            case 10:    return -5;
            case 11:    return -5;
            case 12:    return 0;
            case 13:    return 0;
            case 14:    return 0;
            case 15:    return 4;
            case 16:    return 4;
        }

        // 999 marks an index outside 0 to 16 and is not a real power.
        return 999;
    }

}
