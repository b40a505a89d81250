package com.sysanex.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions shared by the scanner and the connection: hex text, unsigned values, distance and
 * proximity UUID form.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Converts bytes to lowercase hex text, two characters a byte with no separators.
     *
     * @param bytes bytes to convert.
     * @return the hex text, or null for null bytes.
     */
    public static String toString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        final StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits. Byte 0xF3 is -13, shifting by 4 gives
            // -1, and masking with 0x0F gives 15, so 'f'.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            hex.append(HEX_DIGITS[b & 0x0F]);
        }

        return hex.toString();
    }

    /**
     * Converts hex text, two characters a byte, back to bytes.
     *
     * @param hex hex text of even length.
     * @return the bytes the text stands for.
     */
    public static byte[] fromString(String hex) {
        // An odd length drops the last character. A pair that isn't hex throws
        // NumberFormatException, and null hex throws NullPointerException.
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return bytes;
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Estimates the distance from the rssi against the measured power at one metre, with a path
     * loss exponent of 2 (free space).
     *
     * @param rssi          received signal strength in dBm.
     * @param measuredPower signal strength at one metre in dBm.
     * @return the distance in metres, or -1 when it can't be told (rssi 0).
     */
    public static double getDistance(int rssi, int measuredPower) {
        // 0 dBm is taken as no reading, which shows as Proximity Unknown.
        if (rssi == 0) {
            return -1.0;
        }

        // With measured power -59, an rssi of -59 gives 10^0 = 1 m and -79 gives 10^1 = 10 m. An
        // rssi of -50 gives 10^-0.45, about 0.35 m.
        return Math.pow(10.0, (measuredPower - rssi) / 20.0);
    }

    /**
     * Brings a proximity UUID, with or without dashes and in either case, to the lowercase
     * 8-4-4-4-12 form. Text that isn't 32 hex digits is returned as it is.
     */
    public static String normalizeProximityUUID(String uuid) {
        if (uuid == null) {
            return null;
        }

        final String hex = uuid.replaceAll("-", "").toLowerCase();
        // Dashes are dropped wherever they stand. 31 digits, 33 digits or a 'g' return the input
        // unchanged, and the writer then refuses it with code 2.
        if (!hex.matches("^[0-9a-f]{32}$")) {
            return uuid;
        }

        return String.format("%s-%s-%s-%s-%s", hex.substring(0, 8), hex.substring(8, 12),
                hex.substring(12, 16), hex.substring(16, 20), hex.substring(20, 32));
    }

    public static byte[] stringToBytesASCII(String text) {
        // Characters outside ASCII become '?' bytes.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Folds a value into the unsigned 16-bit range, 0 to 65535.
     */
    public static int normalize16BitUnsignedInt(int value) {
        // Out-of-range values are not refused here: 65536 folds to 0 and -1 to 65535.
        return value & 0xFFFF;
    }

    /**
     * Gives the two bytes of a 16-bit value, big-endian as major and minor stand in the
     * advertisement.
     */
    public static byte[] intToByteArray(int value) {
        // Only the low 16 bits count. 258 gives {0x01, 0x02} and 65535 gives {-1, -1}.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
