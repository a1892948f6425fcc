// Stand-in for the crash-reporting SDK's kit base class (BetaKit extends it), which is not served.
package unnamed;

public abstract class RequestContext {

    public abstract String getVersion();

    public abstract String getIdentifier();

    /** The kit's own start-up work; its result says whether it succeeded. */
    public abstract Object execute();
}
