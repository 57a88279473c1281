/*
 * Wraps JEED's read of a food's effect list while it builds its static cache, so that a read that
 * throws gives an empty list instead of stopping the build.
 */
package dev.renviria.mixin.optional;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.food.FoodProperties;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** A food whose effects cannot be read is given no effects, with one warning logged. */
@Pseudo
@Mixin(targets = "net.mehvahdjukaar.jeed.common.EffectWindowEntry", remap = false)
public abstract class EffectWindowEntryMixin {
    /**
     * Shared by every call, so the warning is logged at most once per run; compareAndSet lets only
     * one caller change it, even across threads.
     */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    @Redirect(method = "buildStaticCache",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/food/FoodProperties;m_38749_()Ljava/util/List;"),
              remap = false, require = 0)
    private static List<?> renviria$foodEffects(FoodProperties food) {
        try {
            return food.m_38749_();
        } catch (RuntimeException missing) {
            if (LOGGED.compareAndSet(false, true)) {
                LogManager.getLogger().warn("JEI Async: a food effect id is not registered, so that food is left out of JEED");
            }
            return List.of();
        }
    }
}
