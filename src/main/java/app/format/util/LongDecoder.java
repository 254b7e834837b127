package app.format.util;

/** Gives each value a stable string of its own, its digits; it decodes nothing. */
public class LongDecoder {

    public static String decode(long value, String[] buffer) {
        return buffer[0] + value;
    }
}
