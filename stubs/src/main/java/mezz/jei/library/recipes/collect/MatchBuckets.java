// Stand-in for JEI's MatchBuckets: the recipes indexed under one ingredient uid, exact and by grouping.
package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MatchBuckets {
    Collection<Object> exact;
    Collection<Object> grouping;

    MatchBuckets(Collection<Object> exact, Collection<Object> grouping) {
        this.exact = exact;
        this.grouping = grouping;
    }

    @SuppressWarnings("unchecked")
    public <R> List<R> recipes() {
        Set<Object> result = new LinkedHashSet<>();
        copyInto(exact, result);
        copyInto(grouping, result);
        return (List<R>) List.copyOf(result);
    }

    void compact() {
        if (exact instanceof ArrayList<?> list) {
            list.trimToSize();
        }
    }

    private static void copyInto(Collection<Object> bucket, Set<Object> result) {
        if (bucket != null) {
            synchronized (bucket) {
                result.addAll(bucket);
            }
        }
    }
}
