// Stand-in for JEI++'s BookmarkInputHandlerMixin: on JEI before 15.71, a middle click on a bookmark picks it into the
// recipe tree. JEI 15.71 has no BookmarkInputHandler.
package com.lingmu0.JeiPlusPlusMod.mixin;

import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSession;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.input.UserInput;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz.jei.gui.input.handlers.BookmarkInputHandler", remap = false)
public abstract class BookmarkInputHandlerMixin implements IUserInputHandler {
    @Inject(method = "handleUserInput", at = @At("HEAD"), cancellable = true)
    private void jeiPlusPlus$pickIntoTree(Screen screen, UserInput input, IInternalKeyMappings keys,
                                          CallbackInfoReturnable<Optional<IUserInputHandler>> cir) {
        if (input.isMouseInput() && input.getKey().m_84873_() == 2) {
            if (!input.isSimulate()) {
                RecipeTreeSession.add(screen);
            }
            cir.setReturnValue(Optional.of(this));
        }
    }
}
