// Stand-in for JEI's TypedIngredient: creates typed ingredients, dropping invalid ones.
package mezz.jei.common.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TypedIngredient<T> implements ITypedIngredient<T> {
    private final IIngredientType<T> type;
    private final T ingredient;

    private TypedIngredient(IIngredientType<T> type, T ingredient) {
        this.type = type;
        this.ingredient = ingredient;
    }

    @SuppressWarnings("unchecked")
    public static <T> ITypedIngredient<T> createUnvalidated(IIngredientType<T> ingredientType, T ingredient) {
        if (ingredientType == VanillaTypes.ITEM_STACK) {
            return (ITypedIngredient<T>) TypedItemStack.create((ItemStack) ingredient);
        }
        return new TypedIngredient<>(ingredientType, ingredient);
    }

    public static <T> @Nullable ITypedIngredient<T> createAndFilterInvalid(IIngredientHelper<T> ingredientHelper, IIngredientType<T> ingredientType, @Nullable T ingredient, boolean normalize) {
        if (ingredient == null) {
            return null;
        }
        T value = normalize ? ingredientHelper.normalizeIngredient(ingredient) : ingredient;
        if (!ingredientHelper.isValidIngredient(value)) {
            return null;
        }
        return createUnvalidated(ingredientType, value);
    }

    public static <T> List<ITypedIngredient<T>> createAndFilterInvalidNonnullList(IIngredientManager ingredientManager, IIngredientType<T> ingredientType, Collection<T> ingredients, boolean normalize) {
        IIngredientHelper<T> ingredientHelper = ingredientManager.getIngredientHelper(ingredientType);
        List<ITypedIngredient<T>> results = new ArrayList<>(ingredients.size());
        for (T ingredient : ingredients) {
            ITypedIngredient<T> typed = createAndFilterInvalid(ingredientHelper, ingredientType, ingredient, normalize);
            if (typed != null) {
                results.add(typed);
            }
        }
        return results;
    }

    @Override
    public IIngredientType<T> getType() {
        return type;
    }

    @Override
    public T getIngredient() {
        return ingredient;
    }

    @Override
    public String toString() {
        return "TypedIngredient[" + type.getUid() + ": " + ingredient + "]";
    }
}
