// Stand-in for JEI's RecipeCategoryRegistration: collects the recipe categories plugins add, one per recipe type.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.common.util.ErrorUtil;

public class RecipeCategoryRegistration implements IRecipeCategoryRegistration {
    private final List<IRecipeCategory<?>> recipeCategories = new ArrayList<>();
    private final Set<RecipeType<?>> recipeTypes = new HashSet<>();

    @Override
    public synchronized void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> recipeCategory : recipeCategories) {
            ErrorUtil.checkNotNull(recipeCategory, "recipeCategory");
            RecipeType<?> recipeType = ErrorUtil.checkNotNull(recipeCategory.getRecipeType(), "recipeType");
            if (!recipeTypes.add(recipeType)) {
                throw new IllegalArgumentException("A RecipeCategory with type " + recipeType + " has already been registered.");
            }
            this.recipeCategories.add(recipeCategory);
        }
    }

    public synchronized List<IRecipeCategory<?>> getRecipeCategories() {
        return List.copyOf(recipeCategories);
    }
}
