// Stand-in for JEI's RecipeRegistration: hands the recipes plugins add to the recipe manager.
package mezz.jei.library.load.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.recipes.RecipeManagerInternal;

public class RecipeRegistration implements IRecipeRegistration {
    private final IIngredientManager ingredientManager;
    private final IVanillaRecipeFactory vanillaRecipeFactory;
    private final RecipeManagerInternal recipeManager;

    public RecipeRegistration(IIngredientManager ingredientManager, IVanillaRecipeFactory vanillaRecipeFactory, RecipeManagerInternal recipeManager) {
        this.ingredientManager = ingredientManager;
        this.vanillaRecipeFactory = vanillaRecipeFactory;
        this.recipeManager = recipeManager;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }

    @Override
    public IVanillaRecipeFactory getVanillaRecipeFactory() {
        return vanillaRecipeFactory;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
        ErrorUtil.checkNotNull(recipeType, "recipeType");
        ErrorUtil.checkNotNull(recipes, "recipes");
        recipeManager.addRecipes(recipeType, recipes);
    }
}
