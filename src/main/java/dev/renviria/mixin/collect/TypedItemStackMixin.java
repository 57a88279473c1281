package dev.renviria.mixin.collect;

import dev.renviria.JeiLoadProgress;
import dev.renviria.MixinApplied;
import dev.renviria.TypedIngredientIntern;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts {@link TypedItemStack}: bypasses the lazy item stack cache while heavy
 * search work is deferred, reuses the caller's tag instead of copying it, and
 * lets {@link TypedIngredientIntern} hand out shared instances from {@code create}.
 */
@Mixin(value = TypedItemStack.class, remap = false)
public abstract class TypedItemStackMixin {

    /**
     * Volatile makes the flag visible across threads. Check and set are not atomic, so more than
     * one thread may call mark.
     */
    @Unique private static volatile boolean renviria$marked;

    @Shadow protected abstract ItemStack createItemStackUncached();

    /**
     * While heavy search work is deferred, build a fresh stack per call instead of
     * going through JEI's lazy cache.
     */
    @Inject(method = "getIngredient", at = @At("HEAD"), cancellable = true)
    private void renviria$skipStartupCache(CallbackInfoReturnable<ItemStack> cir) {
        // When not deferring, the original body runs with JEI's lazy cache.
        if (!JeiLoadProgress.isDeferringHeavySearch()) return;
        if (!renviria$marked) {
            renviria$marked = true;
            MixinApplied.mark("collect.TypedItemStackMixin");
        }
        // Each call builds a new ItemStack, so during deferral no stack is shared between calls.
        cir.setReturnValue(createItemStackUncached());
    }

    /**
     * Returns the caller's tag instead of a copy when it holds data; a null or
     * empty tag becomes null.
     */
    @Redirect(
            method = "create(Lnet/minecraft/world/item/ItemStack;)"
                    + "Lmezz/jei/api/ingredients/ITypedIngredient;",
            at = @At(value = "INVOKE",
                    target = "Lmezz/jei/common/ingredients/itemStacks/TypedItemStack;"
                            + "copyTag(Lnet/minecraft/nbt/CompoundTag;)"
                            + "Lnet/minecraft/nbt/CompoundTag;"),
            remap = false)
    private static CompoundTag renviria$useCallerTag(CompoundTag original) {
        // No copy is made, so the result is the very tag object the caller passed in.
        return (original == null || original.m_128456_()) ? null : original;
    }

    /**
     * Returns a shared typed ingredient for the stack when
     * {@link TypedIngredientIntern#internStack(ItemStack)} provides one; otherwise
     * JEI's original body runs.
     */
    @Inject(
            method = "create(Lnet/minecraft/world/item/ItemStack;)"
                    + "Lmezz/jei/api/ingredients/ITypedIngredient;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void renviria$internStack(
            ItemStack ingredient, CallbackInfoReturnable<ITypedIngredient<ItemStack>> cir) {
        // This runs at HEAD, so a non-null result skips the whole original create body, including
        // the copyTag redirect.
        ITypedIngredient<ItemStack> canonical = TypedIngredientIntern.internStack(ingredient);
        // A null from internStack lets the original body run.
        if (canonical != null) cir.setReturnValue(canonical);
    }

    /**
     * Same interning for the {@code create(ItemLike)} overload, through
     * {@link TypedIngredientIntern#internItem}.
     */
    @Inject(
            method = "create(Lnet/minecraft/world/level/ItemLike;)"
                    + "Lmezz/jei/api/ingredients/ITypedIngredient;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void renviria$internItem(
            ItemLike ingredient, CallbackInfoReturnable<ITypedIngredient<ItemStack>> cir) {
        // A null from internItem lets the original body run; a non-null result skips creation.
        ITypedIngredient<ItemStack> canonical = TypedIngredientIntern.internItem(ingredient);
        if (canonical != null) cir.setReturnValue(canonical);
    }
}
