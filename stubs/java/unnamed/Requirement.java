// Stand-in for the crash-reporting SDK's kit requirement (BetaKit and HasRequirements map its
// Type to values), which is not served.
package unnamed;

public final class Requirement {

    public enum Type {
        PERMISSION,
        FEATURE
    }

    private Requirement() {
    }
}
