/*
 * Cancels the not-owner handling in fastchunkgen's CheckedThreadLocalRandom on threads whose names
 * start with "JEI Async ", and leaves it running on every other thread.
 */
package dev.renviria.mixin.optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.misanthropy.fastchunkgen.fixes.worldgen.threading_issues.common.CheckedThreadLocalRandom",
        remap = false)
public abstract class CheckedThreadLocalRandomMixin {
    /** Skips the not-owner report on this mod's own worker threads. */
    @Inject(method = "handleNotOwner", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void renviria$skipReport(CallbackInfo ci) {
        // The check goes by the name prefix alone, trailing space included, so any thread named
        // this way is exempt.
        if (Thread.currentThread().getName().startsWith("JEI Async ")) {
            ci.cancel();
        }
    }
}
