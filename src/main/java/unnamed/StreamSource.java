/*
 * Describes a named input that opens a stream and exposes its segments.
 */
package unnamed;

import java.io.InputStream;

public interface StreamSource {

    InputStream openStream();

    String getName();

    String[] getSegments();

}
