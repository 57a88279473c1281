// Stand-in for JEI's RecipeTypeData: one recipe type's category, catalysts, recipes, hidden recipes and focus links.
package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.ingredients.RecipeIngredientSupplier;

import org.jetbrains.annotations.Nullable;

public class RecipeTypeData<T> {
    private IRecipeCategory<T> recipeCategory;
    private List<ITypedIngredient<?>> recipeCatalysts;
    private List<T> recipes = new ArrayList<>();
    private Set<T> hiddenRecipes = new HashSet<>();
    private Map<T, List<RecipeIngredientSupplier.FocusLink>> focusLinks = new HashMap<>();

    public RecipeTypeData(IRecipeCategory<T> recipeCategory, List<ITypedIngredient<?>> recipeCatalysts) {
        this.recipeCategory = recipeCategory;
        this.recipeCatalysts = List.copyOf(recipeCatalysts);
    }

    public IRecipeCategory<T> getRecipeCategory() {
        return recipeCategory;
    }

    public List<ITypedIngredient<?>> getRecipeCatalysts() {
        return recipeCatalysts;
    }

    public List<T> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    public void addRecipes(Collection<T> recipes) {
        this.recipes.addAll(recipes);
    }

    public void addFocusLinks(T recipe, List<RecipeIngredientSupplier.FocusLink> links) {
        focusLinks.put(recipe, List.copyOf(links));
    }

    public @Nullable List<RecipeIngredientSupplier.FocusLink> getFocusLinks(T recipe) {
        return focusLinks.get(recipe);
    }

    public Set<T> getHiddenRecipes() {
        return hiddenRecipes;
    }
}
