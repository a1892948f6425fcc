/*
 * Computes retry delays that start at one second and grow eightfold per retry.
 */
package unnamed;

public final class ExponentialBackoff implements BackoffPolicy {
    private final long initialDelayMs;
    private final int multiplier;

    public ExponentialBackoff() {
        this.initialDelayMs = 1000;
        this.multiplier = 8;
    }

    @Override
    public final long getDelay(int retries) {
        double d = this.initialDelayMs;
        double pow = Math.pow(this.multiplier, retries);
        // E.g. retries 2 gives 1000 * 64 = 64000 ms.
        return (long) (d * pow);
    }
}
