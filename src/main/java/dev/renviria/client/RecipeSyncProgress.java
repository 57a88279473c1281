package dev.renviria.client;

/**
 * The last time recipe sync activity was recorded.
 */
public final class RecipeSyncProgress {

    /**
     * Volatile so that a stamp from any thread is visible to readers. The value 0 also serves as
     * "never stamped".
     */
    private static volatile long activityMs;

    private RecipeSyncProgress() {}

    /** Record activity now. */
    public static void stamp() {
        activityMs = System.currentTimeMillis();
    }

    /** When activity was last recorded, or 0 if never. */
    public static long lastActivityMs() {
        return activityMs;
    }
}
