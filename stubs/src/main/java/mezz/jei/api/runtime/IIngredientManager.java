// Stand-in for JEI's IIngredientManager: all registered ingredients, their types and helpers.
package mezz.jei.api.runtime;

import java.util.Collection;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;

public interface IIngredientManager {
    <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType);

    default Collection<ItemStack> getAllItemStacks() {
        return getAllIngredients(VanillaTypes.ITEM_STACK);
    }

    <V> IIngredientHelper<V> getIngredientHelper(V ingredient);

    <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType);

    Collection<IIngredientType<?>> getRegisteredIngredientTypes();

    <V> Optional<IIngredientType<V>> getIngredientTypeChecked(V ingredient);

    <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient);

    <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);

    <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);

    void registerIngredientListener(IIngredientListener listener);

    interface IIngredientListener {
        <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients);

        <V> void onIngredientsRemoved(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients);
    }
}
