// Stand-in for JEI's IIngredientAcceptor: something ingredients are added to (a slot, a catalyst group).
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredients(IIngredientType<I> ingredientType, List<@Nullable I> ingredients);

    default <I> THIS addIngredient(IIngredientType<I> ingredientType, I ingredient) {
        return addIngredients(ingredientType, List.of(ingredient));
    }

    default THIS addItemStack(ItemStack itemStack) {
        return addIngredient(VanillaTypes.ITEM_STACK, itemStack);
    }

    default THIS addItemStacks(List<ItemStack> itemStacks) {
        return addIngredients(VanillaTypes.ITEM_STACK, itemStacks);
    }
}
