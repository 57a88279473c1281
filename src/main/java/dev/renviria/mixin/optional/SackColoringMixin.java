/*
 * Redirects the default-stack call in Supplementaries' sack-coloring recipe displays so a null
 * item yields the empty stack instead of a call on null.
 */
package dev.renviria.mixin.optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** A missing item gives an empty stack instead of failing. */
@Pseudo
@Mixin(targets = "net.mehvahdjukaar.supplementaries.common.items.crafting.SpecialRecipeDisplays", remap = false)
public abstract class SackColoringMixin {
    @Redirect(
            method = "makeSackColoringRecipes",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/Item;m_7968_()Lnet/minecraft/world/item/ItemStack;"),
            remap = false, require = 0)
    private static ItemStack renviria$itemOrEmpty(Item item) {
        // A non-null item still gets the stack its own m_7968_ returns.
        return item == null ? ItemStack.f_41583_ : item.m_7968_();
    }
}
