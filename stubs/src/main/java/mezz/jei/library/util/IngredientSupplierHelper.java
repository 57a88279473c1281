// Stand-in for JEI's IngredientSupplierHelper: lays a recipe out through its category to collect its ingredients.
package mezz.jei.library.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.library.focus.FocusGroup;
import mezz.jei.library.ingredients.RecipeIngredientSupplier;

import org.jetbrains.annotations.Nullable;

public final class IngredientSupplierHelper {
    private IngredientSupplierHelper() {
    }

    public static <T> RecipeIngredientSupplier getIngredientSupplier(T recipe, IRecipeCategory<T> recipeCategory,
                                                                     IIngredientManager ingredientManager, Set<RecipeIngredientRole> roles) {
        RecipeIngredientSupplier supplier = new RecipeIngredientSupplier();
        List<SlotBuilder> slots = new ArrayList<>();
        recipeCategory.setRecipe((role, x, y) -> {
            SlotBuilder slot = new SlotBuilder(role, ingredientManager);
            slots.add(slot);
            return slot;
        }, recipe, FocusGroup.EMPTY);
        for (SlotBuilder slot : slots) {
            if (roles.contains(slot.role)) {
                supplier.addSlot(slot.role, slot.ingredients);
            }
        }
        return supplier;
    }

    private static final class SlotBuilder implements IRecipeSlotBuilder {
        private final RecipeIngredientRole role;
        private final IIngredientManager ingredientManager;
        private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();

        private SlotBuilder(RecipeIngredientRole role, IIngredientManager ingredientManager) {
            this.role = role;
            this.ingredientManager = ingredientManager;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<@Nullable I> ingredients) {
            IIngredientHelper<I> ingredientHelper = ingredientManager.getIngredientHelper(ingredientType);
            for (I ingredient : ingredients) {
                ITypedIngredient<I> typed = TypedIngredient.createAndFilterInvalid(ingredientHelper, ingredientType, ingredient, false);
                if (typed != null) {
                    this.ingredients.add(typed);
                }
            }
            return this;
        }
    }
}
