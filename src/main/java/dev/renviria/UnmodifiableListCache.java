package dev.renviria;

import java.util.Collections;
import java.util.List;

/**
 * Single-slot memo for {@link Collections#unmodifiableList(List)}.
 *
 * <p>The wrapper is cached keyed by the source list's <em>identity</em>,
 * so repeated calls with the same list reuse one wrapper instead of
 * allocating a new one each time.
 */
public final class UnmodifiableListCache {

    /**
     * Pairs the source with its wrapper so one volatile read always yields a matching pair.
     */
    private static final class Slot {
        private final List<?> source;
        private final List<?> wrapper;
        private Slot(final List<?> source, final List<?> wrapper) {
            this.source = source;
            this.wrapper = wrapper;
        }
    }

    private volatile Slot slot;

    /**
     * Returns an unmodifiable wrapper for {@code list}, reusing
     * the previous wrapper if the source has not changed identity
     * since the last call.
     */
    public List<?> get(final List<?> list) {
        // Read the field once so the check and the return use the same slot.
        final Slot current = this.slot;
        // Identity comparison: an equal but distinct list misses and gets a new wrapper.
        if (current != null && current.source == list) {
            return current.wrapper;
        }
        final List<?> wrapper = Collections.unmodifiableList(list);
        // Racing callers may each allocate; the last write wins.
        this.slot = new Slot(list, wrapper);
        return wrapper;
    }
}
