package com.galvozo.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ParserUtils {
    private ParserUtils() {
    }

    /**
     * Lower-case hex of every byte; withSpace puts one space between bytes. {0x0A, 0x1B} gives "0a1b"
     * or "0a 1b".
     */
    public static String bytesToHex(byte[] bytes, boolean withSpace) {
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (withSpace && i > 0) builder.append(' ');
            builder.append(String.format(Locale.US, "%02x", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * An unsigned little-endian value of up to four bytes, as the device sends its numbers: {0x34, 0x12}
     * gives 0x1234.
     */
    public static int getValue(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * The supported languages from the hex of their id bytes, one two-character code a language:
     * "0102" gives ["01", "02"]. A trailing odd character is dropped.
     */
    public static List<String> getSupportLanList(String hex) {
        List<String> list = new ArrayList<>();
        if (hex == null) return list;
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            list.add(hex.substring(i, i + 2));
        }
        return list;
    }
}
