// Stand-in for JEI's ITypedIngredient: an ingredient together with its type.
package mezz.jei.api.ingredients;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    default <V> Optional<V> getIngredient(IIngredientType<V> ingredientType) {
        if (getType() == ingredientType) {
            return Optional.of(ingredientType.getIngredientClass().cast(getIngredient()));
        }
        return Optional.empty();
    }

    default Optional<ItemStack> getItemStack() {
        return getIngredient(VanillaTypes.ITEM_STACK);
    }
}
