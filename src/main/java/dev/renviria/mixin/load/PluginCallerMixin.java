package dev.renviria.mixin.load;

import com.google.common.base.Stopwatch;

import dev.renviria.AsyncPluginSupport;
import dev.renviria.FailedPlugin;
import dev.renviria.JeiLoadProgress;
import dev.renviria.MixinApplied;
import dev.renviria.RenderThreadGuard;
import dev.renviria.WorkerEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.load.PluginCallerTimer;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces JEI's {@code PluginCaller.callOnPlugins} so that async-capable plugins run concurrently on the
 * shared executor from {@link AsyncPluginSupport}. The leading run of non-async plugins runs inline first;
 * async plugins are then submitted, remaining non-async plugins run inline, and the async batch is joined.
 * Plugins that failed off-thread and qualify for a retry are re-run on the calling or client thread, and
 * plugins that must see the others' results run last.
 */
@Mixin(value = PluginCaller.class, remap = false, priority = 0)
public abstract class PluginCallerMixin {

    private static final Logger JEI_ASYNC_LOGGER = LogManager.getLogger();
    /**
     * This is cached after the first lookup. It is volatile because runInline can reach it from
     * the calling thread and from the client thread.
     */
    private static volatile java.lang.reflect.Method renviRiaRestoreRecipes;

    @Inject(method = "callOnPlugins", at = @At("HEAD"), cancellable = true, remap = false)
    private static void renviRiaCallOnPlugins(String pluginCallerTitle, List<IModPlugin> plugins,
                                              Consumer<IModPlugin> consumer, CallbackInfo ci) {
        MixinApplied.mark("load.PluginCallerMixin");
        // Replace the wrapped body wholesale — same per-plugin isolation, just concurrent.
        ci.cancel();
        callOnPluginsAsync(pluginCallerTitle, plugins, consumer);
    }

    private static void callOnPluginsAsync(String pluginCallerTitle, List<IModPlugin> plugins,
                                           Consumer<IModPlugin> consumer) {
        // Only the client game thread sets the dispatch mark. The finally clears it even when a
        // plugin throws, so the mark never outlives this call.
        boolean client = WorkerEnvironment.isClientGameThread();
        if (client) {
            // Mark the client thread as dispatching plugins for the duration of the call.
            dev.renviria.RenderThreadGuard.enterClientDispatch();
        }
        try {
            WorkerEnvironment.callWithLoader(() -> dispatchPlugins(pluginCallerTitle, plugins, consumer));
        } finally {
            if (client) {
                dev.renviria.RenderThreadGuard.exitClientDispatch();
            }
        }
    }

    private static void dispatchPlugins(String pluginCallerTitle, List<IModPlugin> plugins,
                                        Consumer<IModPlugin> consumer) {
        JEI_ASYNC_LOGGER.info("{}...", pluginCallerTitle);
        Stopwatch sw = Stopwatch.createStarted();
        int total = plugins.size();
        // The stage expects one pluginFinished per plugin. That comes from runInline with
        // trackProgress set, or from the async task's finally. Retries pass false so nothing is
        // counted twice.
        JeiLoadProgress.beginStage(pluginCallerTitle, total);
        final List<CompletableFuture<Void>> asyncTasks = new ArrayList<>();
        final List<IModPlugin> syncTimedPlugins = new ArrayList<>();
        final List<IModPlugin> lastPlugins = new ArrayList<>();
        // Synchronized because async tasks add to it from worker threads. It is only read after
        // the join.
        final List<FailedPlugin> retry = Collections.synchronizedList(new ArrayList<>());

        // The timer closes before the join, so async plugins and the plugins run last are not
        // timed by it.
        try (PluginCallerTimer timer = new PluginCallerTimer()) {
            int iStart = 0;
            // Stage 1: run the leading non-async plugins inline, in order, until the first async-capable one.
            while (iStart < total) {
                IModPlugin plugin = plugins.get(iStart);
                if (AsyncPluginSupport.isAsyncCapable(plugin)) {
                    break;
                }
                iStart++;
                // A run-last plugin is set aside without ending this leading run.
                if (runsAfterWorkers(plugin)) {
                    lastPlugins.add(plugin);
                } else {
                    syncTimedPlugins.add(plugin);
                    runInline(plugin, consumer, pluginCallerTitle, timer, true);
                }
            }

            // Stage 2: submit every remaining async-capable plugin first, then run the remaining
            // non-async plugins inline while the workers are busy.
            final List<IModPlugin> deferredSync = new ArrayList<>();
            for (int i = iStart; i < total; i++) {
                IModPlugin plugin = plugins.get(i);
                if (runsAfterWorkers(plugin)) {
                    lastPlugins.add(plugin);
                    continue;
                }
                if (AsyncPluginSupport.isAsyncCapable(plugin)) {
                    // Submission does not wait. Every async plugin is submitted before any
                    // deferred inline plugin runs.
                    asyncTasks.add(dispatchAsync(pluginCallerTitle, plugin, consumer, retry));
                } else {
                    syncTimedPlugins.add(plugin);
                    deferredSync.add(plugin);
                }
            }
            // Deferred inline plugins keep their original relative order.
            for (IModPlugin plugin : deferredSync) {
                runInline(plugin, consumer, pluginCallerTitle, timer, true);
            }
        }

        if (!asyncTasks.isEmpty()) {
            // Each async plugin already reports its own failure, so a failed join is only logged once here.
            try {
                // dispatchAsync catches every Throwable from the plugin call itself. An
                // ExecutionException here can only come from outside that try block.
                CompletableFuture.allOf(asyncTasks.toArray(new CompletableFuture[0])).get();
            } catch (java.util.concurrent.ExecutionException ignored) {
                JEI_ASYNC_LOGGER.warn("One or more async plugins failed during {} (already handled)", pluginCallerTitle);
            } catch (InterruptedException e) {
                // The pools were shut down (the server stopped): the tasks they dropped never complete.
                Thread.currentThread().interrupt();
                // The interrupt flag is restored first. An unchecked CancellationException is
                // thrown because this method declares no checked exceptions.
                throw new java.util.concurrent.CancellationException(pluginCallerTitle + " was interrupted");
            }
            // Re-run the async plugins that failed and qualified for a retry.
            retryFailed(pluginCallerTitle, retry, consumer);
        }

        // Plugins that have to run after all the others, inline.
        for (IModPlugin plugin : lastPlugins) {
            // Plugins run last are counted as inline in the summary below.
            syncTimedPlugins.add(plugin);
            ResourceLocation uid = plugin.getPluginUid();
            JEI_ASYNC_LOGGER.info("Plugin {} is running after the other plugins for {}", uid, pluginCallerTitle);
            Stopwatch swReg = Stopwatch.createStarted();
            // No timer is used because it has already closed. Progress is tracked here because
            // these plugins were not counted in stage 1 or 2.
            if (runInline(plugin, consumer, pluginCallerTitle, null, true)) {
                JEI_ASYNC_LOGGER.info("Plugin {} registered during {} in {}", uid, pluginCallerTitle, swReg);
            }
        }

        JEI_ASYNC_LOGGER.info("{} took {} ({} inline, {} async)", pluginCallerTitle, sw,
                syncTimedPlugins.size(), asyncTasks.size());
    }

    private static java.util.concurrent.CompletableFuture<Void> dispatchAsync(String pluginCallerTitle,
                                                                               IModPlugin plugin,
                                                                               Consumer<IModPlugin> consumer,
                                                                               List<FailedPlugin> retry) {
        // The future completes normally even when the plugin throws, because the failure is caught
        // inside the task.
        return CompletableFuture.runAsync(() -> WorkerEnvironment.runRegistration(() -> {
            ResourceLocation uid = plugin.getPluginUid();
            Stopwatch swReg = Stopwatch.createStarted();
            try {
                // The registration mark is cleared in the inner finally, before any logging or
                // retry bookkeeping.
                dev.renviria.RenderThreadGuard.enterPluginRegistration();
                try {
                    consumer.accept(plugin);
                } finally {
                    dev.renviria.RenderThreadGuard.exitPluginRegistration();
                }
                JEI_ASYNC_LOGGER.info("Plugin {} registered during {} in {}", uid, pluginCallerTitle, swReg);
            } catch (Throwable t) {
                // A retried ConcurrentModificationException is treated as a race and does not mark the plugin
                // incompatible; any other failure does.
                boolean pending = shouldRetry(plugin, t);
                // Only a failure that qualifies for a retry can count as a race. A
                // ConcurrentModificationException that rules out a retry still marks the plugin
                // incompatible.
                boolean concurrentModification = pending && isConcurrentModification(t);
                if (!concurrentModification) AsyncPluginSupport.markIncompatible(plugin, pluginCallerTitle);
                // A client-thread retry is only chosen for a failure that is already pending a
                // retry.
                boolean onClient = pending && needsClientThread(t);
                if (pending) {
                    retry.add(new FailedPlugin(plugin, onClient));
                }
                String where = !pending ? "" : (onClient
                        ? " (running it on the client thread instead)" : " (running it on the calling thread instead)");
                JEI_ASYNC_LOGGER.error("Caught an error from mod plugin off-thread: {} {}{}",
                        plugin.getClass(), uid, where, t);
            } finally {
                // The plugin is counted once, whether it succeeded or failed. A later retry passes
                // trackProgress false.
                JeiLoadProgress.pluginFinished();
            }
        }), AsyncPluginSupport.getExecutor());
    }

    /**
     * Re-runs every plugin that failed off-thread, either on the client thread or on the calling thread. A plugin
     * whose calling-thread re-run still fails is marked incompatible if it was not already.
     */
    private static void retryFailed(String pluginCallerTitle, List<FailedPlugin> retry, Consumer<IModPlugin> consumer) {
        if (retry.isEmpty()) {
            return;
        }
        // Copying takes the synchronized list's lock once. Iterating that list directly would need
        // manual locking.
        List<FailedPlugin> rerun = new ArrayList<>(retry);
        int clientThread = 0;
        int callingThread = 0;
        for (FailedPlugin failedPlugin : rerun) {
            if (failedPlugin.onClient) {
                ++clientThread;
            } else {
                ++callingThread;
            }
        }
        if (clientThread > 0) {
            JEI_ASYNC_LOGGER.warn("Re-running {} plugin(s) on the client thread for {}...", clientThread, pluginCallerTitle);
        }
        if (callingThread > 0) {
            JEI_ASYNC_LOGGER.warn("Re-running {} plugin(s) on the calling thread for {}...", callingThread, pluginCallerTitle);
        }
        for (FailedPlugin failedPlugin : rerun) {
            try {
                boolean reran = false;
                if (failedPlugin.onClient) {
                    WorkerEnvironment.runOnClient(() -> runInline(failedPlugin.plugin, consumer, pluginCallerTitle, null, false));
                    reran = true;
                } else {
                    reran = runInline(failedPlugin.plugin, consumer, pluginCallerTitle, null, false);
                }
                // A failed re-run makes the incompatible verdict final.
                if (!reran && !AsyncPluginSupport.isIncompatible(failedPlugin.plugin)) {
                    AsyncPluginSupport.markIncompatible(failedPlugin.plugin, pluginCallerTitle);
                }
            } catch (java.util.concurrent.CompletionException e) {
                // This unwraps the client-thread hand-off, so a rethrown VanillaPlugin failure
                // surfaces as its own type.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw e;
            }
        }
    }

    /**
     * Whether a plugin that failed off-thread should be re-run. {@link VanillaPlugin} always is. Otherwise a
     * missing class, an {@code ArrayIndexOutOfBoundsException} or an {@code IllegalArgumentException} whose
     * message contains "already" anywhere in the cause chain rules out a retry.
     */
    private static boolean shouldRetry(IModPlugin plugin, Throwable t) {
        // VanillaPlugin always qualifies. runInline rethrows its failures rather than giving up on
        // it.
        if (plugin instanceof VanillaPlugin) {
            return true;
        }
        // The whole cause chain is walked. One disqualifying cause anywhere is enough.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ClassNotFoundException || c instanceof NoClassDefFoundError) {
                return false;
            }
            if (c instanceof ArrayIndexOutOfBoundsException) {
                return false;
            }
            if (c instanceof IllegalArgumentException) {
                String msg = c.getMessage();
                // Locale.ROOT keeps the lowercasing independent of the default locale.
                if (msg != null && msg.toLowerCase(Locale.ROOT).contains("already")) {
                    // Looks like a duplicate registration rather than a race.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Plugins that run inline after all the others: the Tinkers' Construct JEI plugin and plugins that read
     * client recipes.
     */
    private static boolean runsAfterWorkers(IModPlugin plugin) {
        ResourceLocation uid = plugin.getPluginUid();
        // A null UID matches nothing here, and the decision falls to readsClientRecipes.
        if (uid != null && "tconstruct".equals(uid.m_135827_()) && "jei_plugin".equals(uid.m_135815_())) {
            return true;
        }
        return readsClientRecipes(plugin);
    }

    /**
     * Identifies plugins that read client recipes during registration: any plugin whose UID namespace, UID path
     * or class name contains "avaritia".
     */
    private static boolean readsClientRecipes(IModPlugin plugin) {
        ResourceLocation uid = plugin.getPluginUid();
        if (uid != null) {
            String ns = uid.m_135827_();
            if (ns != null && ns.toLowerCase(Locale.ROOT).contains("avaritia")) {
                return true;
            }
            String path = uid.m_135815_();
            if (path != null && path.toLowerCase(Locale.ROOT).contains("avaritia")) {
                return true;
            }
        }
        // The class name is checked even when the UID is null or has no match.
        return plugin.getClass().getName().toLowerCase(Locale.ROOT).contains("avaritia");
    }

    /**
     * Calls {@code dev.renviria.ClientRecipes.restoreIfDrifted()} reflectively, caching the method. Does nothing
     * on a dedicated server.
     */
    private static void restoreClientRecipes() {
        // Client recipes are only restored outside a dedicated server.
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return;
        }
        try {
            java.lang.reflect.Method m = renviRiaRestoreRecipes;
            if (m == null) {
                // Concurrent first calls may both resolve the method. Each stores the same Method,
                // so the cache stays consistent.
                m = Class.forName("dev.renviria.ClientRecipes").getMethod("restoreIfDrifted");
                renviRiaRestoreRecipes = m;
            }
            // The method is static, so the receiver is null.
            m.invoke(null);
        } catch (ReflectiveOperationException e) {
            JEI_ASYNC_LOGGER.error("JEI Async: could not restore synced recipes", e);
        }
    }

    /** Whether the chain contains a {@code ConcurrentModificationException}. */
    private static boolean isConcurrentModification(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ConcurrentModificationException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a failure calls for a retry on the client thread: an off-thread client executor use or a
     * "cannot be used as a drawable ingredient" {@code IllegalArgumentException} in the cause chain.
     */
    private static boolean needsClientThread(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof RenderThreadGuard.OffThreadClientExecutorException) {
                return true;
            }
            if (c instanceof IllegalArgumentException) {
                String msg = c.getMessage();
                // This match is case-sensitive, unlike the "already" check in shouldRetry.
                if (msg != null && msg.contains("cannot be used as a drawable ingredient")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs {@code consumer.accept(plugin)} on the current thread, timed by {@code timer} when one is given.
     * Failures of a non-{@link VanillaPlugin} are logged and reported as {@code false}; a {@code VanillaPlugin}
     * failure is rethrown. {@code trackProgress} = false when a caller already counted this plugin.
     */
    private static boolean runInline(IModPlugin plugin, Consumer<IModPlugin> consumer,
                                             String pluginCallerTitle, PluginCallerTimer timer,
                                             boolean trackProgress) {
        try {
            ResourceLocation uid = plugin.getPluginUid();
            if (timer != null) {
                timer.begin(pluginCallerTitle, uid);
            }
            // Client recipes are restored before every inline run of such a plugin, retries
            // included.
            if (readsClientRecipes(plugin)) {
                restoreClientRecipes();
            }
            consumer.accept(plugin);
            if (timer != null) {
                timer.end();
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            // A VanillaPlugin failure escapes runInline and ends the whole stage.
            if (plugin instanceof VanillaPlugin) {
                throw e;
            }
            JEI_ASYNC_LOGGER.error("Caught an error from mod plugin: {} {}", plugin.getClass(), plugin.getPluginUid(), e);
            return false;
        } finally {
            // Progress is counted on failure as well as success.
            if (trackProgress) {
                JeiLoadProgress.pluginFinished();
            }
        }
    }

}
