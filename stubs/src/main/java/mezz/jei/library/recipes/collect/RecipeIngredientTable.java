// Stand-in for JEI's RecipeIngredientTable: per recipe type, an IngredientToRecipesMap.
package mezz.jei.library.recipes.collect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;

import org.jetbrains.annotations.UnmodifiableView;

public class RecipeIngredientTable {
    private Map<RecipeType<?>, IngredientToRecipesMap<?>> map = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <V> void addExact(V recipe, RecipeType<V> recipeType, IIngredientType<?> ingredientType, Object uid) {
        IngredientToRecipesMap<V> recipes =
            (IngredientToRecipesMap<V>) map.computeIfAbsent(recipeType, k -> new IngredientToRecipesMap<>());
        recipes.addExact(recipe, ingredientType, uid);
    }

    @SuppressWarnings("unchecked")
    public <V> @UnmodifiableView List<V> get(RecipeType<V> recipeType, IIngredientType<?> ingredientType, Object ingredient) {
        IngredientToRecipesMap<V> recipes = (IngredientToRecipesMap<V>) map.get(recipeType);
        return recipes == null ? List.of() : recipes.get(ingredientType, ingredient);
    }

    public void compact() {
        map.values().forEach(IngredientToRecipesMap::compact);
    }
}
