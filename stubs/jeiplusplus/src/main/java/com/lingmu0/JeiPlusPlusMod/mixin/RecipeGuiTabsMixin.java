// Stand-in for JEI++'s RecipeGuiTabsMixin (built against JEI before 15.71): the mouse wheel over the recipe tabs
// switches recipe categories; over the page arrows' band it turns the tab pages.
package com.lingmu0.JeiPlusPlusMod.mixin;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.input.UserInput;
import mezz.jei.gui.recipes.IRecipeGuiLogic;
import mezz.jei.gui.recipes.RecipeGuiTabs;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeGuiTabs.class, remap = false)
public abstract class RecipeGuiTabsMixin {
    @Shadow
    @Final
    private IRecipeGuiLogic recipeGuiLogic;
    @Shadow
    private ImmutableRect2i area;

    @Shadow
    public abstract boolean nextPage();

    @Shadow
    public abstract boolean previousPage();

    @Inject(method = "createInputHandler", at = @At("RETURN"), cancellable = true)
    private void jeiPlusPlus$wrapTabInput(CallbackInfoReturnable<IUserInputHandler> cir) {
        cir.setReturnValue(new TabScrollInputHandler(this, cir.getReturnValue()));
    }

    private boolean isPageNavigationBand(double mouseX, double mouseY) {
        return area.contains(mouseX, mouseY) && mouseY < area.getY() + 8;
    }

    boolean jeiPlusPlus$scroll(double mouseX, double mouseY, double delta) {
        if (isPageNavigationBand(mouseX, mouseY)) {
            return delta < 0 ? nextPage() : previousPage();
        }
        return area.contains(mouseX, mouseY)
                && (delta < 0 ? recipeGuiLogic.nextRecipeCategory() : recipeGuiLogic.previousRecipeCategory());
    }

    static final class TabScrollInputHandler implements IUserInputHandler {
        private final RecipeGuiTabsMixin tabs;
        private final IUserInputHandler handler;

        TabScrollInputHandler(RecipeGuiTabsMixin tabs, IUserInputHandler handler) {
            this.tabs = tabs;
            this.handler = handler;
        }

        @Override
        public Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
            return handler.handleUserInput(screen, input, keys);
        }

        @Override
        public boolean handleMouseScrolled(double mouseX, double mouseY, double scrollDelta) {
            return tabs.jeiPlusPlus$scroll(mouseX, mouseY, scrollDelta) || handler.handleMouseScrolled(mouseX, mouseY, scrollDelta);
        }
    }
}
