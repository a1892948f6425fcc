// Stand-in for the crash-reporting SDK's core kit (see App.onCreate), which is not served.
// It only remembers whether it was built disabled.
package unnamed;

public final class CrashCore {
    private final boolean disabled;

    public CrashCore() {
        this(false);
    }

    private CrashCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        public boolean disabled;

        public CrashCore build() {
            return new CrashCore(disabled);
        }
    }
}
