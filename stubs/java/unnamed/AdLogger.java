// Stand-in for the crash-reporting SDK's entry point (its kits are written in App.onCreate and
// BetaKit under renamed types), which is not served. Nothing is reported anywhere: it only keeps
// the reporter it was started with.
package unnamed;

import android.content.Context;

public final class AdLogger {
    private static CrashReporter reporter;
    private static boolean initialized;

    private AdLogger() {
    }

    public static synchronized void start(Context context, CrashReporter crashReporter) {
        reporter = crashReporter;
    }

    /** Called by BetaKit.execute(); there is nothing to set up. */
    public static synchronized void init() {
        initialized = true;
    }
}
