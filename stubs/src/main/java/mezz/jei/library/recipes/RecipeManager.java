// Stand-in for JEI's RecipeManager: the public recipe lookups of a loaded JEI, backed by RecipeManagerInternal.
package mezz.jei.library.recipes;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.focus.FocusGroup;

/**
 * Unlike JEI's own RecipeManager, this stub does not implement IRecipeManager; it only passes its
 * lookups and hide calls on to RecipeManagerInternal.
 */
public class RecipeManager {
    private final RecipeManagerInternal internal;

    public RecipeManager(RecipeManagerInternal internal) {
        this.internal = internal;
    }

    public <T> List<T> getRecipes(RecipeType<T> recipeType, List<? extends IFocus<?>> focuses, boolean includeHidden) {
        return internal.getRecipes(recipeType, FocusGroup.create(focuses), includeHidden).toList();
    }

    public List<IRecipeCategory<?>> getRecipeCategories(List<? extends IFocus<?>> focuses, boolean includeHidden) {
        return internal.getRecipeCategories(List.of(), FocusGroup.create(focuses), includeHidden).toList();
    }

    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        internal.hideRecipes(recipeType, recipes);
    }

    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes) {
        internal.unhideRecipes(recipeType, recipes);
    }

    public void hideRecipeCategory(RecipeType<?> recipeType) {
        internal.hideRecipeCategory(recipeType);
    }

    public void unhideRecipeCategory(RecipeType<?> recipeType) {
        internal.unhideRecipeCategory(recipeType);
    }
}
