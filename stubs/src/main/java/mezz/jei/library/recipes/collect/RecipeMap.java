// Stand-in for JEI's RecipeMap: for one ingredient role, which recipes (and recipe types) use an ingredient.
package mezz.jei.library.recipes.collect;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.collect.SetMultiMap;

import org.jetbrains.annotations.UnmodifiableView;

public class RecipeMap {
    private RecipeIngredientTable recipeTable = new RecipeIngredientTable();
    private SetMultiMap<Object, RecipeType<?>> ingredientUidToRecipeTypes = new SetMultiMap<>();
    private Comparator<RecipeType<?>> recipeTypeComparator;
    private IIngredientManager ingredientManager;

    public RecipeMap(Comparator<RecipeType<?>> recipeTypeComparator, IIngredientManager ingredientManager) {
        this.recipeTypeComparator = recipeTypeComparator;
        this.ingredientManager = ingredientManager;
    }

    public Stream<RecipeType<?>> getRecipeTypes(ITypedIngredient<?> ingredient) {
        Object uid = getIngredientUid(ingredient);
        return ingredientUidToRecipeTypes.get(uid).stream().sorted(recipeTypeComparator);
    }

    public <T> @UnmodifiableView List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return getRecipes(recipeType, ingredient.getType(), ingredient);
    }

    private <T, I> List<T> getRecipes(RecipeType<T> recipeType, IIngredientType<I> ingredientType, ITypedIngredient<?> ingredient) {
        Object uid = getIngredientUid(ingredient);
        return recipeTable.get(recipeType, ingredientType, uid);
    }

    public <T> void addRecipe(T recipe, RecipeType<T> recipeType, List<ITypedIngredient<?>> ingredients) {
        for (ITypedIngredient<?> ingredient : ingredients) {
            Object uid = getIngredientUid(ingredient);
            if (uid != null) {
                recipeTable.addExact(recipe, recipeType, ingredient.getType(), uid);
                ingredientUidToRecipeTypes.put(uid, recipeType);
            }
        }
    }

    public void compact() {
        recipeTable.compact();
    }

    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        IIngredientType<T> type = typedIngredient.getType();
        T ingredient = typedIngredient.getIngredient();
        IIngredientHelper<T> ingredientHelper = ingredientManager.getIngredientHelper(type);
        if (type instanceof IIngredientTypeWithSubtypes<?, T> typeWithSubtypes && !ingredientHelper.hasSubtypes(ingredient)) {
            return typeWithSubtypes.getBase(ingredient);
        }
        return ingredientHelper.getUid(ingredient, UidContext.Recipe);
    }
}
