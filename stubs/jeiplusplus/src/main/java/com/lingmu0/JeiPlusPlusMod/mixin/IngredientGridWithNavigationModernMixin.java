// Stand-in for JEI++'s IngredientGridWithNavigationModernMixin (built against JEI before 15.71): draws the creative
// tab bar on the ingredient grid and puts its input before the grid's.
package com.lingmu0.JeiPlusPlusMod.mixin;

import com.lingmu0.JeiPlusPlusMod.client.CreativeTabBar;
import com.lingmu0.JeiPlusPlusMod.client.CreativeTabGridCompat;
import com.lingmu0.JeiPlusPlusMod.client.IngredientListFeatureSource;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.overlay.ingredients.IIngredientGridSource;
import mezz.jei.gui.overlay.ingredients.IngredientGridWithNavigation;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IngredientGridWithNavigation.class, remap = false)
public abstract class IngredientGridWithNavigationModernMixin {
    @Shadow
    @Final
    private IIngredientGridSource ingredientSource;

    @Shadow
    public abstract ImmutableRect2i getBackgroundArea();

    @Shadow
    public abstract ImmutableRect2i getBackButtonArea();

    @Inject(method = "draw", at = @At("TAIL"))
    private void jeiPlusPlus$drawCreativeTabs(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        if (!(ingredientSource instanceof IngredientListFeatureSource source)) {
            return;
        }
        ImmutableRect2i area = CreativeTabBar.getArea(getBackgroundArea(), getBackButtonArea());
        for (int tab = 0; tab < source.getTabCount() && (tab + 1) * 20 <= area.getWidth(); tab++) {
            int x = area.getX() + tab * 20;
            guiGraphics.m_280509_(x, area.getY(), x + 19, area.getY() + area.getHeight(),
                    tab == source.getSelectedTab() ? 0xFFFFFFFF : 0xFF808080);
        }
    }

    @Inject(method = "createInputHandler", at = @At("RETURN"), cancellable = true)
    private void jeiPlusPlus$wrapCreativeTabInput(CallbackInfoReturnable<IUserInputHandler> cir) {
        cir.setReturnValue(CreativeTabGridCompat.wrapInput(this, cir.getReturnValue()));
    }
}
