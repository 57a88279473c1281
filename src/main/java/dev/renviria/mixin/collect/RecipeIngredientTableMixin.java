/*
 * Guards the recipe-type map inside JEI's RecipeIngredientTable with that map's own monitor and
 * leaves each IngredientToRecipesMap to handle calls made on it. addExact creates a type's entry
 * on first use, and get returns an empty list for a recipe type with no entry.
 */
package dev.renviria.mixin.collect;

import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.library.recipes.collect.IngredientToRecipesMap;
import mezz.jei.library.recipes.collect.RecipeIngredientTable;

import org.jetbrains.annotations.UnmodifiableView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Guards {@link RecipeIngredientTable}'s map of recipe types to
 * {@link IngredientToRecipesMap}s: the lookup or creation of an entry happens under the map's
 * monitor, while the call on the entry itself runs outside the lock.
 */
@Mixin(value = RecipeIngredientTable.class, remap = false)
public abstract class RecipeIngredientTableMixin {

    @Shadow private Map<RecipeType<?>, IngredientToRecipesMap<?>> map;

    @Overwrite
    public <V extends Object> void addExact(
            V recipe,
            RecipeType<V> recipeType,
            IIngredientType<?> ingredientType,
            Object uid
    ) {
        IngredientToRecipesMap<V> ingredientToRecipesMap;
        synchronized (this.map) {
            // computeIfAbsent under the lock makes two threads adding the first recipe of a type
            // share one IngredientToRecipesMap instead of one replacing the other.
            ingredientToRecipesMap = (IngredientToRecipesMap<V>) this.map
                    .computeIfAbsent(recipeType, (k) -> new IngredientToRecipesMap<>());
        }
        // This runs after the map lock is released, so addExact calls are not serialized by this
        // class once their entry is found.
        ingredientToRecipesMap.addExact(recipe, ingredientType, uid);
    }

    @Overwrite
    public <V extends Object> @UnmodifiableView List<V> get(RecipeType<V> recipeType,
                                                            IIngredientType<?> ingredientType,
                                                            Object ingredient) {
        IngredientToRecipesMap<V> ingredientToRecipesMap;
        synchronized (this.map) {
            ingredientToRecipesMap = (IngredientToRecipesMap<V>) this.map.get(recipeType);
        }
        if (ingredientToRecipesMap == null) {
            return List.of();
        } else {
            return ingredientToRecipesMap.get(ingredientType, ingredient);
        }
    }

    @Overwrite
    public void compact() {
        synchronized (this.map) {
            // Unlike addExact and get, compact calls each entry's compact while the map lock is
            // held, so no recipe type can be added meanwhile.
            this.map.values().forEach(IngredientToRecipesMap::compact);
        }
    }
}
