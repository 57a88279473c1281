// Stand-in for JEI++'s BookmarkOverlayMixin (built against JEI before 15.71): puts the recipe tree button beside
// JEI's bookmark button and lets it take input before the bookmarks.
package com.lingmu0.JeiPlusPlusMod.mixin;

import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSidebarButton;

import java.util.Optional;
import java.util.Set;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.elements.GuiIconToggleButton;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.overlay.ScreenPropertiesCache;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BookmarkOverlay.class, remap = false)
public abstract class BookmarkOverlayMixin {
    @Shadow
    @Final
    private ScreenPropertiesCache screenPropertiesCache;
    @Shadow
    @Final
    private GuiIconToggleButton bookmarkButton;
    @Unique
    private RecipeTreeSidebarButton jeiPlusPlus$treeButton;

    @Inject(method = "updateScreen", at = @At("TAIL"))
    private void jeiPlusPlus$placeTreeButton(Screen guiScreen, Set<ImmutableRect2i> guiExclusionAreas, CallbackInfo ci) {
        jeiPlusPlus$ensureTreeButton();
        ImmutableRect2i area = screenPropertiesCache.hasValidScreen() ? bookmarkButton.getArea() : ImmutableRect2i.EMPTY;
        jeiPlusPlus$treeButton.updateBounds(area.isEmpty() ? area
                : new ImmutableRect2i(area.getX() + area.getWidth() + 2, area.getY(), area.getWidth(), area.getHeight()));
    }

    @Inject(method = "createInputHandler", at = @At("RETURN"), cancellable = true)
    private void jeiPlusPlus$addTreeButtonInput(CallbackInfoReturnable<IUserInputHandler> cir) {
        jeiPlusPlus$ensureTreeButton();
        IUserInputHandler tree = jeiPlusPlus$treeButton.createInputHandler();
        IUserInputHandler bookmarks = cir.getReturnValue();
        cir.setReturnValue((screen, input, keys) -> {
            Optional<IUserInputHandler> handled = tree.handleUserInput(screen, input, keys);
            return handled.isPresent() ? handled : bookmarks.handleUserInput(screen, input, keys);
        });
    }

    private void jeiPlusPlus$ensureTreeButton() {
        if (jeiPlusPlus$treeButton == null) {
            jeiPlusPlus$treeButton = new RecipeTreeSidebarButton();
        }
    }
}
