// Stand-in for JEI's JeiRuntime: the loaded JEI handed to plugins and set in Internal.
package mezz.jei.library.runtime;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IScreenHelper;
import mezz.jei.library.recipes.RecipeManager;

/**
 * Unlike JEI's runtime, this stub holds just four services, and getRecipeManager returns this stub
 * RecipeManager rather than an IRecipeManager.
 */
public class JeiRuntime implements IJeiRuntime {
    private final IIngredientManager ingredientManager;
    private final IIngredientVisibility ingredientVisibility;
    private final RecipeManager recipeManager;
    private final IScreenHelper screenHelper;

    public JeiRuntime(IIngredientManager ingredientManager, IIngredientVisibility ingredientVisibility, RecipeManager recipeManager, IScreenHelper screenHelper) {
        this.ingredientManager = ingredientManager;
        this.ingredientVisibility = ingredientVisibility;
        this.recipeManager = recipeManager;
        this.screenHelper = screenHelper;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }

    @Override
    public IIngredientVisibility getIngredientVisibility() {
        return ingredientVisibility;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    public IScreenHelper getScreenHelper() {
        return screenHelper;
    }
}
