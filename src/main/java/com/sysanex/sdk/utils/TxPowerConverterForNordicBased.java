package com.sysanex.sdk.utils;

/**
 * Tx Power Converter for Nordic-based beacon library.
 */
public class TxPowerConverterForNordicBased {

    //Tx Power array dBm for Nordic-based beacon library.
    public static final int[] TXPOWER_ARRAY = {-30, -20, -16, -12, -8, -4, 0, 4};
}
