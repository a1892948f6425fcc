// Stand-in for the crash-reporting SDK's main kit (see App.onCreate), which is not served. It
// reports nothing: the custom keys and the user id it is given are kept in memory.
// The Beta kit is typed by its base class RequestContext (BetaKit extends it), so these stand-ins
// compile without the app's sources.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class CrashReporter {
    private static final Map<String, Integer> customInts = new HashMap<>();
    private static String userId;

    private final ErrorListener errorListener;
    private final RequestContext betaKit;
    private final CrashCore core;

    public CrashReporter(ErrorListener errorListener, RequestContext betaKit, CrashCore core) {
        this.errorListener = errorListener;
        this.betaKit = betaKit;
        this.core = core;
    }

    public static synchronized void setCustomInt(String key, int value) {
        customInts.put(key, value);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    /** Filled in field by field by App.onCreate. */
    public static class Builder {
        public CrashCore core;
        public CrashCore.Builder coreBuilder;
        public ErrorListener errorListener;
        public RequestContext betaKit;
    }
}
