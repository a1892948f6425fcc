// Stand-in for the crash-reporting SDK's key/value attachment (AnalyticsManager puts the tracker
// id in it), which is not served. It keeps the pairs in memory and sends nothing.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class KeyValueStore {
    private static final Map<String, String> values = new HashMap<>();

    private KeyValueStore() {
    }

    public static synchronized void put(String key, String value) {
        values.put(key, value);
    }
}
