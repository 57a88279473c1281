/*
 * Replaces the copyTag step in FullTypedItemStack's holder, tag and count constructor with an
 * identity function. The built wrapper therefore keeps the very CompoundTag object the caller
 * passed, and later changes to that compound show through it. The first redirect call also reports
 * the mixin to MixinApplied and logs one info line.
 */
package dev.renviria.mixin.collect;

import dev.renviria.MixinApplied;

import net.minecraft.nbt.CompoundTag;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * JEI's {@code FullTypedItemStack} constructor copies the tag it is given; the
 * wrapper holds the caller's compound instead.
 */
@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack", remap = false)
public class FullTypedItemStackMixin {
    @Unique
    private static volatile boolean renviria$marked;

    @Redirect(
            method = "<init>(Lnet/minecraft/core/Holder;Lnet/minecraft/nbt/CompoundTag;I)V",
            remap = false,
            at = @At(value = "INVOKE", target = "Lmezz/jei/common/ingredients/itemStacks/FullTypedItemStack;copyTag(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag renviria$keepCallerTag(CompoundTag tag) {
        renviria$mark();
        // Returned unchanged, including when the caller passed null.
        return tag;
    }

    @Unique
    private static void renviria$mark() {
        if (renviria$marked) return;
        renviria$marked = true;
        MixinApplied.mark("collect.FullTypedItemStackMixin");
        LogManager.getLogger(FullTypedItemStackMixin.class)
                .info("JEI Async: counted item wrappers hold the stack's own compound");
    }
}
