/*
 * Checks by reflection whether Capsule's upgraded-capsule item exists before its JEI plugin
 * registers recipes, and cancels the whole registration when it does not.
 */
package dev.renviria.mixin.optional;

import mezz.jei.api.registration.IRecipeRegistration;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips Capsule's recipe registration when its upgraded-capsule item is missing or cannot be found. */
@Pseudo
@Mixin(targets = "capsule.plugins.jei.CapsulePlugin", remap = false)
public abstract class CapsulePluginMixin {
    @Inject(method = "registerRecipes", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void renviria$skipMissingUpgrade(IRecipeRegistration registration, CallbackInfo ci) {
        try {
            // Passing false only locates the class without initializing it; reading the static
            // field on the next line does initialize it.
            Class<?> items = Class.forName("capsule.items.CapsuleItems", false, CapsulePluginMixin.class.getClassLoader());
            // A field that exists but holds null is handled the same way as a class or field that
            // cannot be found.
            if (items.getField("upgradedCapsule").get(null) == null) {
                LogManager.getLogger().info("JEI Async: capsule has no upgrade item, so upgrade recipes are skipped");
                ci.cancel();
            }
        } catch (ReflectiveOperationException missing) {
            LogManager.getLogger().info("JEI Async: capsule has no upgrade item, so upgrade recipes are skipped");
            ci.cancel();
        }
    }
}
