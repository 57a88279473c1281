/*
 * Replaces the Thread.getContextClassLoader call inside getClassLoader. The context loader it
 * would have given is passed to WorkerEnvironment.loaderForEvents, and whatever that returns is
 * used.
 */
package dev.renviria.mixin.thread;

import dev.renviria.MixinApplied;
import dev.renviria.WorkerEnvironment;

import net.minecraftforge.eventbus.EventSubclassTransformer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets {@link WorkerEnvironment} choose the class loader that
 * {@code EventSubclassTransformer.getClassLoader()} uses instead of the
 * calling thread's context class loader.
 */
@Mixin(value = EventSubclassTransformer.class, remap = false)
public class EventSubclassTransformerMixin {

    /**
     * Set on the first redirected call so that later calls skip MixinApplied.mark.
     */
    private static boolean marked;

    @Redirect(method = "getClassLoader",
        at = @At(value = "INVOKE",
            target = "Ljava/lang/Thread;getContextClassLoader()Ljava/lang/ClassLoader;"),
        remap = false)
    private ClassLoader renviria$gameLoader(final Thread thread) {
        if (!marked) {
            marked = true;
            MixinApplied.mark("thread.EventSubclassTransformerMixin");
        }
        // The thread is the one the original code called getContextClassLoader on.
        return WorkerEnvironment.loaderForEvents(
            thread.getContextClassLoader());
    }
}
