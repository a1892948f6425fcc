/*
 * Pass-through codec: its three static methods return their argument as is, so callers get back
 * the same string, null included.
 */
package unnamed;

/**
 * The codec for the app's embedded values and request parameters. It decodes nothing: every
 * method gives its argument back unchanged.
 */
public final class CryptoUtils {

    public static String encodeValue(String value) {
        return value;
    }

    public static String decodeValue(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
