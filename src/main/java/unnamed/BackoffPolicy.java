package unnamed;

/**
 * How long to wait before the next retry.
 */
public interface BackoffPolicy {

    /**
     * The delay in milliseconds after the given number of retries.
     */
    long getDelay(int retries);
}
