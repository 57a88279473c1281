// Stand-in for JEI's PluginManager: answers focused recipe lookups from the per-role recipe maps.
package mezz.jei.library.recipes;

import java.util.EnumMap;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.library.recipes.collect.RecipeMap;
import mezz.jei.library.recipes.collect.RecipeTypeData;

public class PluginManager {
    private final EnumMap<RecipeIngredientRole, RecipeMap> recipeMaps;

    public PluginManager(EnumMap<RecipeIngredientRole, RecipeMap> recipeMaps) {
        this.recipeMaps = recipeMaps;
    }

    /** All recipes of the type, or (with focuses) the candidates found for the first focus. */
    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focuses) {
        if (focuses.isEmpty()) {
            return recipeTypeData.getRecipes().stream();
        }
        IFocus<?> focus = focuses.getAllFocuses().get(0);
        RecipeType<T> recipeType = recipeTypeData.getRecipeCategory().getRecipeType();
        return recipeMaps.get(focus.getRole()).getRecipes(recipeType, focus.getTypedValue()).stream();
    }

    public Stream<RecipeType<?>> getRecipeTypes(IFocusGroup focuses) {
        return focuses.getAllFocuses().stream()
            .flatMap(focus -> recipeMaps.get(focus.getRole()).getRecipeTypes(focus.getTypedValue()))
            .distinct();
    }
}
