/*
 * Gives read and write access to an ItemStack's private tag field; the tagged-copy path uses the
 * setter to give a fresh copy its copied tag.
 */
package dev.renviria.mixin.nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStack.class)
public interface ItemStackTagAccess {
    @Accessor("tag")
    CompoundTag renviria$getTag();

    @Accessor("tag")
    void renviria$setTag(CompoundTag tag);
}
