/*
 * Hooks the start of Avaritia's JEI recipe registration so that ClientRecipes gets a chance to put
 * the synced recipes back before Avaritia reads them.
 */
package dev.renviria.mixin.optional;

import dev.renviria.ClientRecipes;

import mezz.jei.api.registration.IRecipeRegistration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restores the synced recipes, if they have drifted, before Avaritia registers its JEI recipes. */
@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.compat.jei.AvaritiaJeiPlugin", remap = false)
public abstract class AvaritiaJeiPluginMixin {
    /**
     * The head injection runs before any of Avaritia's registration code; require = 0 lets it find
     * no target without failing.
     */
    @Inject(method = "registerRecipes", at = @At("HEAD"), remap = false, require = 0)
    private void renviria$restoreSyncedRecipes(IRecipeRegistration registration, CallbackInfo ci) {
        ClientRecipes.restoreIfDrifted();
    }
}
