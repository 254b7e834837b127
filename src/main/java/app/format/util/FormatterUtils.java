/*
 * Hands each long to LongDecoder with a one-element array filled once at class load.
 */
package app.format.util;

public class FormatterUtils {
    private static final String[] buffer = new String[1];

    static {
        buffer[0] = "";
    }

    public static String formatLong(long value) {
        return LongDecoder.decode(value, buffer);
    }
}
