// Stand-in for JEI's RecipeCatalystRegistration: collects the catalyst ingredients of each recipe type.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.util.ErrorUtil;

import net.minecraft.world.item.ItemStack;

public class RecipeCatalystRegistration implements IRecipeCatalystRegistration {
    private final IIngredientManager ingredientManager;
    private final Map<RecipeType<?>, List<ITypedIngredient<?>>> recipeCatalysts = new HashMap<>();

    public RecipeCatalystRegistration(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    @Override
    public synchronized void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) {
        ErrorUtil.checkNotNull(catalyst, "catalyst");
        ITypedIngredient<ItemStack> typedCatalyst = ingredientManager.createTypedIngredient(VanillaTypes.ITEM_STACK, catalyst)
            .orElseThrow(() -> new IllegalArgumentException("Recipe catalyst must be valid: " + catalyst));
        for (RecipeType<?> recipeType : recipeTypes) {
            recipeCatalysts.computeIfAbsent(recipeType, t -> new ArrayList<>()).add(typedCatalyst);
        }
    }

    public synchronized Map<RecipeType<?>, List<ITypedIngredient<?>>> getRecipeCatalysts() {
        return Map.copyOf(recipeCatalysts);
    }
}
