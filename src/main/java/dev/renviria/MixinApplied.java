package dev.renviria;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the names of mixins whose handlers have run.
 */
public final class MixinApplied {

    /**
     * A concurrent set, so marks from any thread are safe; marking the same name twice counts
     * once.
     */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    private MixinApplied() {}

    /** Records that the named mixin has run. */
    public static void mark(String mixinName) {
        APPLIED.add(mixinName);
    }

    /** True once the named mixin has been recorded. */
    public static boolean isApplied(String mixinName) {
        return APPLIED.contains(mixinName);
    }

    /** Distinct mixins recorded. */
    public static int appliedCount() {
        return APPLIED.size();
    }

    /** Snapshot of the recorded mixins. */
    public static Set<String> applied() {
        // A copy, so later marks do not change a set a caller already holds.
        return Set.copyOf(APPLIED);
    }

    /** Drops the record. */
    public static void clear() {
        APPLIED.clear();
    }
}
