package dev.renviria.mixin.collect;

import dev.renviria.CompactRecipeIndex;
import dev.renviria.ItemSubtypeCache;
import dev.renviria.JeiLoadProgress;
import dev.renviria.MixinApplied;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.recipes.collect.RecipeIngredientTable;
import mezz.jei.library.recipes.collect.RecipeMap;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.UnmodifiableView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns snapshots instead of live views from the recipe map, and uses the item
 * itself as the recipe uid for items without subtypes while JEI is loading.
 */
@Mixin(value = RecipeMap.class, remap = false)
public abstract class RecipeMapMixin {

    @Unique
    private static volatile boolean renviria$uidFastPathMarked = false;

    @Shadow
    private RecipeIngredientTable recipeTable;
    @Shadow
    private IIngredientManager ingredientManager;

    @Shadow
    private <T, I> List<T> getRecipes(RecipeType<T> recipeType, IIngredientType<I> ingredientType, ITypedIngredient<?> ingredient) {
        throw new AssertionError();
    }

    /** Materializes the returned stream so callers don't walk the live source. */
    @Inject(method = "getRecipeTypes", at = @At("RETURN"), cancellable = true)
    private void renviRiaMaterializeGetRecipeTypes(CallbackInfoReturnable<Stream<RecipeType<?>>> cir) {
        Stream<RecipeType<?>> types = cir.getReturnValue();
        if (types != null) {
            // The stream is collected here, so callers iterate a fixed list instead of the live
            // source. A null result is passed through unchanged.
            cir.setReturnValue(types.toList().stream());
        }
    }

    @Overwrite
    public <T> @UnmodifiableView List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        List<T> recipes = getRecipes(recipeType, ingredient.getType(), ingredient);
        // Null and empty both become the same immutable empty list.
        if (recipes == null || recipes.isEmpty()) return List.of();
        // a Frozen index is returned as is; anything else is copied
        if (recipes instanceof dev.renviria.CompactRecipeIndex.Frozen) return recipes;
        // List.copyOf gives an unmodifiable snapshot and throws if an element is null.
        return List.copyOf(recipes);
    }

    @Overwrite
    public void compact() {
        this.recipeTable.compact();
    }

    @Overwrite
    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        // The fast path applies only while loading, and only to item stacks.
        if (JeiLoadProgress.isLoading() && typedIngredient instanceof TypedItemStack typedItem) {
            // while loading, an item without subtypes is its own uid
            Item item = ((TypedItemStackAccess) typedItem).renviria$getItem();
            if (!ItemSubtypeCache.hasSubtypes(this.ingredientManager, item)) {
                if (!renviria$uidFastPathMarked) {
                    renviria$uidFastPathMarked = true;
                    MixinApplied.mark("collect.RecipeMapMixin");
                }
                // Uids made in this path are Item objects. After loading, every lookup takes the
                // helper path below instead.
                return item;
            }
        }
        IIngredientType<T> type = typedIngredient.getType();
        T ingredient = typedIngredient.getIngredient();
        IIngredientHelper<T> ingredientHelper = this.ingredientManager.getIngredientHelper(type);
        if (type instanceof IIngredientTypeWithSubtypes<?, T> ingredientTypeWithSubtypes && !ingredientHelper.hasSubtypes(ingredient)) {
            // trim the ingredient down to the base ingredient type
            return ingredientTypeWithSubtypes.getBase(ingredient);
        } else {
            // this will be matched when the ingredients are created
            // from the recipe lookup table lookup
            return ingredientHelper.getUid(ingredient, UidContext.Recipe);
        }
    }
}
