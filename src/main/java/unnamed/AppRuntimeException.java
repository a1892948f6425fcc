/*
 * Unchecked, final exception type that carries only a message string.
 */
package unnamed;

@SuppressWarnings("serial")
public final class AppRuntimeException extends RuntimeException
{
    public AppRuntimeException(final String message)
    {
        super(message);
    }
}
