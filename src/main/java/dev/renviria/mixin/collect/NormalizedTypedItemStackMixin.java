/*
 * Redirects the copyTag call in NormalizedTypedItemStack's (Holder, CompoundTag) constructor so
 * that it returns its argument unchanged. The first redirected construction records this mixin
 * with MixinApplied and logs one info line.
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
 * Skips the tag copy in {@code NormalizedTypedItemStack}'s {@code (Holder, CompoundTag)}
 * constructor, so the wrapper holds the caller's own compound tag instead of a copy of it.
 */
@Mixin(targets = "mezz.jei.common.ingredients.itemStacks.NormalizedTypedItemStack", remap = false)
public class NormalizedTypedItemStackMixin {

    /**
     * Static flag, so every construction after the first skips the mark and the log.
     */
    @Unique private static volatile boolean renviria$marked;

    @Redirect(
            method = "<init>(Lnet/minecraft/core/Holder;Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At(value = "INVOKE",
                    target = "Lmezz/jei/common/ingredients/itemStacks/NormalizedTypedItemStack;copyTag(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;"),
            remap = false
    )
    private CompoundTag renviria$keepCallerTag(CompoundTag tag) {
        renviria$mark();
        // Because the tag is shared, later changes to the caller's compound are visible through
        // the wrapper.
        return tag;
    }

    @Unique
    private static void renviria$mark() {
        if (renviria$marked) return;
        renviria$marked = true;
        MixinApplied.mark("collect.NormalizedTypedItemStackMixin");
        LogManager.getLogger(NormalizedTypedItemStackMixin.class)
                .info("JEI Async: recipe item wrappers hold the recipe stack's own compound");
    }
}
