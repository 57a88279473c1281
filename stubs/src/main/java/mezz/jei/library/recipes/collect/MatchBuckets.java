// Stand-in for JEI's MatchBuckets: the recipes indexed under one ingredient uid: the ordered exact bucket and the
// grouping set of the same recipes.
package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MatchBuckets {
    Collection<Object> exact;
    Collection<Object> grouping;

    MatchBuckets(Collection<Object> exact, Collection<Object> grouping) {
        this.exact = exact;
        this.grouping = grouping;
    }

    /** The exact bucket's recipes in the order they were added. */
    @SuppressWarnings("unchecked")
    public <R> List<R> recipes() {
        if (exact == null) {
            return List.of();
        }
        synchronized (exact) {
            return (List<R>) List.copyOf(exact);
        }
    }

    void compact() {
        if (exact instanceof ArrayList<?> list) {
            list.trimToSize();
        }
    }
}
