package dev.renviria;

import org.apache.logging.log4j.LogManager;

/**
 * Per-thread nesting depth for building grindstone stacks without the throwaway damage compound.
 * The first entry in a session is logged once.
 */
public final class PlainStacks {

    /**
     * A one-element array is used as a mutable box, so depth changes without calling set on the
     * ThreadLocal.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Never reset, so the log line is not repeated later in the session.
     */
    private static volatile boolean marked;

    private PlainStacks() {}

    public static void enter() {
        int[] depth = DEPTH.get();
        depth[0]++;
        // Only the outermost enter on a thread reaches mark.
        if (depth[0] == 1) {
            mark();
        }
    }

    public static void exit() {
        int[] depth = DEPTH.get();
        // An exit without a matching enter leaves depth at 0 instead of going negative, so active
        // stays false.
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    /** True on a thread between {@link #enter()} and the matching {@link #exit()}. */
    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    private static void mark() {
        if (marked) {
            return;
        }
        marked = true;
        LogManager.getLogger(PlainStacks.class)
                .info("JEI Async: grindstone stacks are built without the throwaway damage compound");
    }
}
