// Stand-in for JEI's IngredientToRecipesMap: the recipes of one recipe type, indexed by ingredient uid.
package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import org.jetbrains.annotations.UnmodifiableView;

public class IngredientToRecipesMap<R> {
    private final IngredientUidIndex index = new IngredientUidIndex();

    public void addExact(R recipe, IIngredientType<?> ingredientType, Object uid) {
        List<R> bucket = index.computeExactIfAbsent(ingredientType, uid, ArrayList::new);
        synchronized (bucket) {
            if (!bucket.contains(recipe)) {
                bucket.add(recipe);
            }
        }
    }

    public @UnmodifiableView List<R> get(IIngredientType<?> ingredientType, Object ingredientUid) {
        MatchBuckets buckets = index.get(ingredientType, ingredientUid);
        return buckets == null ? List.of() : buckets.recipes();
    }

    public void compact() {
        index.forEach((ingredientType, uid, buckets) -> buckets.compact());
    }
}
