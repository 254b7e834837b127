package app.format;

public class LongFormatter {
    private static final String[] buffer = new String[1];

    static {
        buffer[0] = "";
    }

    public static String formatLong(long value) {
        return LongDecoder.decode(value, buffer);
    }
}
