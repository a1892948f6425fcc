/*
 * Exposes a map from requirement type to a string value.
 */
package unnamed;

import java.util.Map;

public interface HasRequirements {
    Map<Requirement.Type, String> getRequirements();
}
