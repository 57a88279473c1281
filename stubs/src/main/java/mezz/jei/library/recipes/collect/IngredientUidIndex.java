// Stand-in for JEI's IngredientUidIndex: per ingredient type, the recipe buckets keyed by ingredient uid.
package mezz.jei.library.recipes.collect;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import mezz.jei.api.ingredients.IIngredientType;

import org.jetbrains.annotations.Nullable;

public class IngredientUidIndex {
    public interface EntryConsumer {
        void accept(IIngredientType<?> ingredientType, Object uid, MatchBuckets buckets);
    }

    private final Map<IIngredientType<?>, Map<Object, MatchBuckets>> byType = new HashMap<>();

    private MatchBuckets bucketsFor(IIngredientType<?> type, Object uid) {
        return byType.computeIfAbsent(type, t -> new HashMap<>())
            .computeIfAbsent(uid, u -> new MatchBuckets(null, null));
    }

    @Nullable
    MatchBuckets get(IIngredientType<?> type, Object uid) {
        Map<Object, MatchBuckets> byUid = byType.get(type);
        return byUid == null ? null : byUid.get(uid);
    }

    MatchBuckets get(IIngredientType<?> type, Object exactUid, Object groupingUid) {
        MatchBuckets exact = get(type, exactUid);
        MatchBuckets grouping = get(type, groupingUid);
        return new MatchBuckets(exact == null ? null : exact.exact, grouping == null ? null : grouping.grouping);
    }

    @SuppressWarnings("unchecked")
    <C extends Collection<?>> C computeExactIfAbsent(IIngredientType<?> type, Object uid, Supplier<C> supplier) {
        MatchBuckets buckets = bucketsFor(type, uid);
        if (buckets.exact == null) {
            buckets.exact = (Collection<Object>) supplier.get();
        }
        return (C) buckets.exact;
    }

    @SuppressWarnings("unchecked")
    <C extends Collection<?>> C computeGroupingIfAbsent(IIngredientType<?> type, Object uid, Supplier<C> supplier) {
        MatchBuckets buckets = bucketsFor(type, uid);
        if (buckets.grouping == null) {
            buckets.grouping = (Collection<Object>) supplier.get();
        }
        return (C) buckets.grouping;
    }

    void forEach(EntryConsumer consumer) {
        for (Map.Entry<IIngredientType<?>, Map<Object, MatchBuckets>> typeEntry : byType.entrySet()) {
            for (Map.Entry<Object, MatchBuckets> entry : typeEntry.getValue().entrySet()) {
                consumer.accept(typeEntry.getKey(), entry.getKey(), entry.getValue());
            }
        }
    }
}
