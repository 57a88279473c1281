package dev.renviria.mixin.compat;

import dev.renviria.compat.JeiPlusPlusHooks;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.IInputInteraction;
import mezz.jei.gui.recipes.RecipeGuiLayouts;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the JEI++ recipe tree the first chance to handle input on JEI's recipe
 * layouts. When the hook returns an {@link Optional}, that becomes the result of
 * {@code beginInput}; otherwise JEI's own handling runs.
 */
@Mixin(value = RecipeGuiLayouts.class, remap = false)
public abstract class RecipeGuiLayoutsMixin {

    @Inject(method = "beginInput", at = @At("HEAD"), cancellable = true, remap = false)
    private void renviria$recipeTreePress(Screen prevScreen,
                                          UserInput input,
                                          IInternalKeyMappings keys,
                                          CallbackInfoReturnable<Optional<IInputInteraction>> cir) {
        // Any result that is not an Optional, null included, leaves the callback untouched, so
        // JEI's own beginInput runs as usual.
        Object handled = JeiPlusPlusHooks.recipeTreePress(this, input);
        if (handled instanceof Optional<?> optional) {
            // Setting a return value on this cancellable HEAD injection ends beginInput here, so
            // even an empty Optional stops JEI's own handling.
            cir.setReturnValue(cast(optional));
        }
    }

    @SuppressWarnings("unchecked")
    private static Optional<IInputInteraction> cast(Optional<?> handled) {
        // The element type is not checked, so whatever the hook put in the Optional reaches JEI as
        // an IInputInteraction.
        return (Optional<IInputInteraction>) handled;
    }
}
