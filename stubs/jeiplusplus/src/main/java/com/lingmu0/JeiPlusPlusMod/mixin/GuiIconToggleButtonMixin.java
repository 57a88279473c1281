// Stand-in for JEI++'s GuiIconToggleButtonMixin: makes JEI's bookmark toggle button (JEI before 15.71) show as on
// while a recipe bookmark is in the recipe tree.
package com.lingmu0.JeiPlusPlusMod.mixin;

import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSession;

import mezz.jei.gui.elements.GuiIconButton;
import mezz.jei.gui.elements.GuiIconToggleButton;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GuiIconToggleButton.class, remap = false)
public abstract class GuiIconToggleButtonMixin {
    @Shadow
    @Final
    private GuiIconButton button;

    @Inject(method = "isIconToggledOn", at = @At("HEAD"), cancellable = true)
    private void jeiPlusPlus$toggledByTree(CallbackInfoReturnable<Boolean> cir) {
        if (jeiPlusPlus$isRecipeBookmark()) {
            cir.setReturnValue(true);
        }
    }

    private boolean jeiPlusPlus$isRecipeBookmark() {
        return !button.getArea().isEmpty() && !RecipeTreeSession.picked().isEmpty();
    }
}
