/*
 * Runs each tab's buildContents one at a time under one static lock shared by every tab. The outer
 * call is cancelled and does its work under the lock. It sets a thread-local flag and then calls
 * m_269498_ with the same parameters, and the flag makes any re-entry on this thread run the
 * original body. An IllegalArgumentException whose message contains "stack count must be 1" is
 * caught and logged. Any other exception is thrown on.
 */
package dev.renviria.mixin.thread;

import dev.renviria.MixinApplied;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.item.CreativeModeTab;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serializes {@code buildContents} across all tabs on one lock, and logs
 * once per tab when a tab rejects a stack whose count is not 1.
 */
@Mixin(CreativeModeTab.class)
public abstract class CreativeModeTabMixin {

    private static final Logger LOGGER =
        LogManager.getLogger();
    /**
     * This lock is shared across all tabs, so builds of different tabs also wait on one another.
     */
    private static final Object JEI_ASYNC_BUILD_LOCK = new Object();
    /**
     * Set to true only while this thread holds the lock inside the try.
     */
    private static final ThreadLocal<Boolean> JEI_ASYNC_BUILDING =
        ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Uses identity, so tabs are compared by reference. It is only touched while
     * JEI_ASYNC_BUILD_LOCK is held.
     */
    private static final Set<CreativeModeTab> LOGGED_TABS
        = Collections.newSetFromMap(
            new IdentityHashMap<>());

    @Inject(
        method = "buildContents",
        at = @At("HEAD"),
        cancellable = true)
    private void renviria$serializeBuild(
        final CreativeModeTab.ItemDisplayParameters parameters,
        final CallbackInfo cir) {
        // The call made below under the lock re-enters here; let it run
        // the original body.
        if (JEI_ASYNC_BUILDING.get()) return;

        MixinApplied.mark("thread.CreativeModeTabMixin");
        cir.cancel();
        synchronized (JEI_ASYNC_BUILD_LOCK) {
            JEI_ASYNC_BUILDING.set(Boolean.TRUE);
            try {
                ((CreativeModeTab) (Object) this).m_269498_(parameters);
            } catch (final IllegalArgumentException ex) {
                // A null message counts as not matching, so that exception is thrown on.
                if (ex.getMessage() == null
                    || !ex.getMessage().contains("stack count must be 1")) {
                    throw ex;
                }
                final CreativeModeTab tab = (CreativeModeTab) (Object) this;
                // add returns true only the first time, so each tab is warned about at most once.
                if (LOGGED_TABS.add(tab)) {
                    // There is one placeholder and the exception comes last, so Log4j logs it as
                    // the throwable with its stack trace.
                    LOGGER.warn(
                        "JEI Async: creative tab \"{}\" accepted a stack whose"
                            + " count was not 1. Its contents stop there.",
                        tab.m_40786_().getString(), ex);
                }
            } finally {
                // This resets the flag even when an exception is thrown on, so this thread's next
                // build is not taken for a re-entry.
                JEI_ASYNC_BUILDING.set(Boolean.FALSE);
            }
        }
    }
}
