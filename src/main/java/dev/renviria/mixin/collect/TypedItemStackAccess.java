/*
 * Mixin accessor interface: casting a TypedItemStack to it lets other code call that class's
 * getItem through renviria$getItem.
 */
package dev.renviria.mixin.collect;

import mezz.jei.common.ingredients.itemStacks.TypedItemStack;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link TypedItemStack}'s {@code getItem} method. */
@Mixin(value = TypedItemStack.class, remap = false)
public interface TypedItemStackAccess {
    @Invoker("getItem")
    Item renviria$getItem();
}
