/*
 * Request context with no requirements, reporting a fixed version and identifier; executing it
 * calls AdLogger.init and returns true.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class BetaKit extends RequestContext implements HasRequirements {
    @Override
    public final Map<Requirement.Type, String> getRequirements() {
        return Collections.emptyMap();
    }

    @Override
    public final String getVersion() {
        return "1.2.10.27";
    }

    @Override
    public final String getIdentifier() {
        return "com.crashlytics.sdk.android:beta";
    }

    @Override
    public final Object execute() {
        AdLogger.init();
        return Boolean.TRUE;
    }
}
