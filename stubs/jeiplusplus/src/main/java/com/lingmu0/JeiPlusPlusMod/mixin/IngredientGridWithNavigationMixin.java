// Stand-in for JEI++'s IngredientGridWithNavigationMixin (built against JEI before 15.71): highlights the creative tab
// under the mouse and, on JEI before 15.71, put the tab bar's input before the grid's.
package com.lingmu0.JeiPlusPlusMod.mixin;

import com.lingmu0.JeiPlusPlusMod.client.CreativeTabBar;
import com.lingmu0.JeiPlusPlusMod.client.CreativeTabGridCompat;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IngredientGridWithNavigation.class, remap = false)
public abstract class IngredientGridWithNavigationMixin {
    @Shadow
    public abstract ImmutableRect2i getBackgroundArea();

    @Shadow
    public abstract ImmutableRect2i getBackButtonArea();

    @Inject(method = "draw", at = @At("TAIL"))
    private void jeiPlusPlus$drawCreativeTabs(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        ImmutableRect2i area = CreativeTabBar.getArea(getBackgroundArea(), getBackButtonArea());
        if (area.contains(mouseX, mouseY)) {
            int x = area.getX() + (mouseX - area.getX()) / 20 * 20;
            guiGraphics.m_280509_(x, area.getY(), x + 19, area.getY() + area.getHeight(), 0x80FFFFFF);
        }
    }

    @Inject(method = "createInputHandler", at = @At("RETURN"), cancellable = true)
    private void jeiPlusPlus$wrapCreativeTabInput(CallbackInfoReturnable<IUserInputHandler> cir) {
        cir.setReturnValue(CreativeTabGridCompat.wrapInput(this, cir.getReturnValue()));
    }
}
