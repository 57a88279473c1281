// Stand-in for JEI's IngredientInfo: one registered ingredient type with its helper and its ingredients.
package mezz.jei.library.ingredients;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.ingredients.TypedIngredient;

public class IngredientInfo<T> {
    private final IIngredientType<T> ingredientType;
    private final IIngredientHelper<T> ingredientHelper;
    private final RegisteredIngredientIndex<T> ingredientIndex;

    public IngredientInfo(IIngredientType<T> ingredientType, Collection<T> ingredients, IIngredientHelper<T> ingredientHelper) {
        this.ingredientType = ingredientType;
        this.ingredientHelper = ingredientHelper;
        this.ingredientIndex = new RegisteredIngredientIndex<>(ingredientHelper);
        IngredientSet<T> unique = IngredientSet.create(ingredientHelper, UidContext.Ingredient);
        unique.addAll(ingredients);
        for (T ingredient : unique) {
            ITypedIngredient<T> typedIngredient = TypedIngredient.createAndFilterInvalid(ingredientHelper, ingredientType, ingredient, true);
            if (typedIngredient != null) {
                ingredientIndex.add(typedIngredient);
            }
        }
    }

    public IIngredientType<T> getIngredientType() {
        return ingredientType;
    }

    public IIngredientHelper<T> getIngredientHelper() {
        return ingredientHelper;
    }

    public List<T> getAllIngredients() {
        return ingredientIndex.getAllIngredients().stream().map(ITypedIngredient::getIngredient).toList();
    }

    public void addIngredients(Collection<ITypedIngredient<T>> ingredients) {
        for (ITypedIngredient<T> ingredient : ingredients) {
            ingredientIndex.add(ingredient);
        }
    }

    public void removeIngredients(Collection<ITypedIngredient<T>> ingredients) {
        for (ITypedIngredient<T> ingredient : ingredients) {
            ingredientIndex.remove(ingredient);
        }
    }
}
