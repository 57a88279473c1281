// Stand-in for JEI's RecipeTypeDataMap: the RecipeTypeData of every registered recipe type.
package mezz.jei.library.recipes.collect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class RecipeTypeDataMap {
    private final Map<RecipeType<?>, RecipeTypeData<?>> map = new HashMap<>();

    public RecipeTypeDataMap(List<IRecipeCategory<?>> recipeCategories, Map<RecipeType<?>, List<ITypedIngredient<?>>> recipeCatalysts) {
        for (IRecipeCategory<?> recipeCategory : recipeCategories) {
            add(recipeCategory, recipeCatalysts.getOrDefault(recipeCategory.getRecipeType(), List.of()));
        }
    }

    private <T> void add(IRecipeCategory<T> recipeCategory, List<ITypedIngredient<?>> catalysts) {
        map.put(recipeCategory.getRecipeType(), new RecipeTypeData<>(recipeCategory, catalysts));
    }

    @SuppressWarnings("unchecked")
    public <T> RecipeTypeData<T> get(RecipeType<T> recipeType) {
        RecipeTypeData<?> data = map.get(recipeType);
        if (data == null) {
            throw new IllegalStateException("There is no recipe category registered for recipe type: " + recipeType);
        }
        return (RecipeTypeData<T>) data;
    }

    public void validate(RecipeType<?> recipeType) {
        get(recipeType);
    }
}
