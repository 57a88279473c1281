// Stand-in for JEI's IngredientToRecipesMap: the recipes of one recipe type, indexed by ingredient uid (an ordered
// exact bucket per uid, with a set of the same recipes that keeps a recipe from being listed twice).
package mezz.jei.library.recipes.collect;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientType;

import org.jetbrains.annotations.UnmodifiableView;

public class IngredientToRecipesMap<R> {
    private final IngredientUidIndex index = new IngredientUidIndex();

    public void addExact(R recipe, IIngredientType<?> ingredientType, Object uid) {
        List<R> bucket = index.computeExactIfAbsent(ingredientType, uid, ArrayList::new);
        Set<R> listed = index.computeGroupingIfAbsent(ingredientType, uid, ObjectOpenHashSet::new);
        if (listed.add(recipe)) {
            bucket.add(recipe);
        }
    }

    public @UnmodifiableView List<R> get(IIngredientType<?> ingredientType, Object ingredientUid) {
        MatchBuckets buckets = index.get(ingredientType, ingredientUid, ingredientUid);
        return buckets.recipes();
    }

    public void compact() {
        index.forEach((ingredientType, uid, buckets) -> buckets.compact());
    }
}
