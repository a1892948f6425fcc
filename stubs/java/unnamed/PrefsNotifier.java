// Stand-in for the missing notifier that RecorderPrefs tells about each saved setting (part of
// the crash-reporting kit, which is not served). No listener exists: it only records the last
// change.
package unnamed;

public final class PrefsNotifier {
    private static String lastKey;
    private static Object lastValue;

    private PrefsNotifier() {
    }

    public static void notifyChanged(String key, int value) {
        record(key, value);
    }

    public static void notifyChanged(String key, String value) {
        record(key, value);
    }

    public static void notifyChanged(String key, boolean value) {
        record(key, value);
    }

    private static synchronized void record(String key, Object value) {
        lastKey = key;
        lastValue = value;
    }
}
