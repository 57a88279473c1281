package dev.renviria;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;

/**
 * Tracks the asynchronous JEI startup for the loading overlay: stage progress, failure reporting,
 * deferred GUI registration and deferred search building.
 */
public final class JeiLoadProgress {

    /** Expected plugin stages (begin calls), so progress advances rather than sitting at zero. */
    private static final int EXPECTED_STAGES = 17;

    /**
     * Counts beginStage calls since begin. fraction treats all but the current stage as finished.
     */
    private static final AtomicInteger stagesStarted = new AtomicInteger();
    private static final AtomicInteger stageDone = new AtomicInteger();
    /**
     * Starts at 1 so the plugin count shown and the divisor in fraction are never zero before the
     * first stage.
     */
    private static final AtomicInteger stageTotal = new AtomicInteger(1);
    private static volatile boolean loading;
    private static volatile boolean failed;
    private static volatile boolean guiReady;
    private static volatile boolean buildingDeferredSearch;
    private static volatile Runnable deferredHeavySearch;
    private static volatile boolean listeningDuringLoad;
    private static volatile boolean restartAfterLoad;
    private static volatile boolean stopAfterLoad;
    private static volatile String stage = "Starting JEI";
    private static volatile String failure = "JEI failed to load";
    /**
     * Set only while the startup task runs, so isStartupThread is false on every thread once the
     * task returns.
     */
    private static volatile Thread worker;
    private static volatile Runnable deferredGui;
    private static volatile Method scheduleClient;

    private JeiLoadProgress() {}

    /** True while loading. */
    public static boolean isLoading() {
        return loading;
    }

    /** True while the overlay is visible (loading, reporting a failure, or waiting to open). */
    public static boolean isVisible() {
        // The overlay stays up after loading ends while GUI registration waits on the client.
        return loading || failed || deferredGui != null;
    }

    /** True once JEI's GUI has been attached. */
    public static boolean isGuiReady() {
        return guiReady;
    }

    /** True on the startup work thread. */
    public static boolean isStartupThread() {
        return Thread.currentThread() == worker;
    }

    /** Resets the tracking state and runs {@code work} on the startup executor. */
    public static void begin(Runnable work) {
        // Flags are reset before the work is submitted, so the worker never sees the previous
        // load's state.
        loading = true;
        failed = false;
        guiReady = false;
        buildingDeferredSearch = false;
        deferredHeavySearch = null;
        listeningDuringLoad = false;
        restartAfterLoad = false;
        stopAfterLoad = false;
        deferredGui = null;
        stage = "Starting JEI";
        // Caches are emptied so nothing built during an earlier load carries over.
        ItemSubtypeCache.clear();
        TypedIngredientIntern.clear();
        AnvilEnchantCache.clear();
        ArcaneRecipeTags.clear();
        stagesStarted.set(0);
        stageDone.set(0);
        stageTotal.set(1);
        CompletableFuture.runAsync(() -> {
            // Recorded inside the task so it names the executor thread that actually runs it. The
            // finally clears it even when the work throws.
            worker = Thread.currentThread();
            try {
                work.run();
            } finally {
                worker = null;
            }
        }, AsyncPluginSupport.getStartupExecutor());
    }

    /** Records a stop request for after the load, while the load keeps running. */
    public static void noteListeningDuringLoad() {
        listeningDuringLoad = true;
        // Both flags are set together. listeningDuringLoad lets a later start cancel this stop and
        // turn it into a restart.
        stopAfterLoad = true;
    }

    /** A start during a load that was marked to stop turns the stop into a restart. */
    public static void noteStartDuringLoad() {
        if (listeningDuringLoad) {
            listeningDuringLoad = false;
            stopAfterLoad = false;
            restartAfterLoad = true;
        }
    }

    /** Asks for fresh state after the running load finishes, without stopping the current one. */
    public static void requestRestart() {
        // Outside a load the request is ignored.
        if (!loading) {
            return;
        }
        restartAfterLoad = true;
    }

    /** Reports and clears a pending restart request. */
    public static boolean consumeRestart() {
        boolean value = restartAfterLoad;
        restartAfterLoad = false;
        return value;
    }

    /** Reports and clears a pending stop request. */
    public static boolean consumeStop() {
        boolean value = stopAfterLoad;
        stopAfterLoad = false;
        // Consuming a stop also ends the listening state, so a later start is not turned into a
        // restart.
        listeningDuringLoad = false;
        return value;
    }

    /** Parks GUI registration until it is published. */
    public static void deferGuiRegistration(Runnable register) {
        deferredGui = register;
    }

    /** Drops parked GUI registration. */
    public static void dropDeferredGui() {
        deferredGui = null;
        guiReady = false;
    }

    /** Runs the parked GUI registration, if any. */
    public static void publishDeferredGui() {
        Runnable register = deferredGui;
        deferredGui = null;
        if (register == null) {
            // With nothing parked there is nothing to attach. Readiness then only reflects whether
            // startup failed.
            guiReady = !failed;
            return;
        }

        // Set before running so code inside register already sees the GUI as ready. Reset if it
        // throws.
        guiReady = true;
        try {
            register.run();
        } catch (Throwable t) {
            guiReady = false;
            LogManager.getLogger(JeiLoadProgress.class).error("JEI Async: could not attach the GUI", t);
            fail("JEI failed to open");
        }
    }

    /** True while the heavy search work should be deferred. */
    public static boolean isDeferringHeavySearch() {
        // False while the deferred task runs, so its own search work executes instead of being
        // parked again.
        return loading && !buildingDeferredSearch;
    }

    /** Holds the heavy search work until it is built. */
    public static void deferHeavySearch(Runnable task) {
        deferredHeavySearch = task;
    }

    /** Runs the deferred search work, if any. */
    public static void buildDeferredSearch() {
        runDeferredHeavySearch();
    }

    /** Ends loading and schedules the GUI attach on the client. */
    public static void publish() {
        // loading is cleared before scheduling, so label shows "Opening JEI" while the attach is
        // pending.
        loading = false;
        failed = false;
        TypedIngredientIntern.clear();
        AnvilEnchantCache.clear();
        scheduleOnClient(JeiLoadProgress::publishDeferredGui);
    }

    /** Builds deferred search state, then publishes. */
    public static void succeed() {
        // The search is built while loading is still true, so the stage label reads "Building
        // search" during it.
        buildDeferredSearch();
        publish();
    }

    /** Ends a stopped load and drops deferred work without attaching the GUI. */
    public static void finish() {
        loading = false;
        failed = false;
        guiReady = false;
        deferredGui = null;
        deferredHeavySearch = null;
        TypedIngredientIntern.clear();
        AnvilEnchantCache.clear();
    }

    /** Leaves the overlay up showing {@code message} and drops deferred work. */
    public static void fail(String message) {
        failure = message;
        failed = true;
        loading = false;
        deferredGui = null;
        deferredHeavySearch = null;
        guiReady = false;
        TypedIngredientIntern.clear();
        AnvilEnchantCache.clear();
    }

    /** Runs the deferred search task once; a failure is logged and not rethrown. */
    private static void runDeferredHeavySearch() {
        Runnable task = deferredHeavySearch;
        // Cleared before running, so the task runs at most once even if it re-enters.
        deferredHeavySearch = null;
        if (task == null) {
            return;
        }
        stage = "Building search";
        buildingDeferredSearch = true;
        try {
            task.run();
        } catch (Throwable t) {
            // A search failure is only logged. The load continues to publish.
            LogManager.getLogger(JeiLoadProgress.class).error("JEI Async: deferred search index failed", t);
        } finally {
            buildingDeferredSearch = false;
        }
    }

    /** Called when a stage starts. */
    public static void beginStage(String title, int plugins) {
        // Stage events outside a load are ignored.
        if (!loading) {
            return;
        }
        stage = title;
        stagesStarted.incrementAndGet();
        stageDone.set(0);
        // A stage with 0 plugins counts as 1, so the stage fraction stays defined.
        stageTotal.set(Math.max(plugins, 1));
    }

    /** Called when a plugin finishes within the current stage. */
    public static void pluginFinished() {
        if (!loading) {
            return;
        }
        stageDone.incrementAndGet();
    }

    /** Overall progress in [0,1]. Approximate: stage boundary plus the current stage's share. */
    public static float fraction() {
        if (!loading) {
            return 1f;
        }
        int started = stagesStarted.get();
        // The current stage is excluded. Example: 5 stages started and 3 of 6 plugins done gives
        // (4 + 0.5) / 17 ≈ 0.26.
        int finishedStages = Math.max(0, started - 1);
        float within = (float) stageDone.get() / Math.max(stageTotal.get(), 1);
        if (within > 1f) {
            within = 1f;
        }
        float value = (finishedStages + within) / EXPECTED_STAGES;
        if (value < 0f) {
            return 0f;
        }
        // Capped at 0.99 so the bar never reads full while loading; it reaches 1 only once loading
        // ends.
        return Math.min(value, 0.99f);
    }

    /** Label for the bar, with the plugin count when one stage has many plugins. */
    public static String label() {
        if (failed) {
            return failure;
        }
        if (!loading && deferredGui != null) {
            return "Opening JEI";
        }
        int done = stageDone.get();
        int total = stageTotal.get();
        // The count appears only for stages with more than one plugin, and done is capped at
        // total.
        if (loading && total > 1) {
            return stage + " (" + Math.min(done, total) + "/" + total + ")";
        }
        return stage;
    }

    /**
     * Hands {@code task} to the client scheduler, looked up reflectively. Does nothing on a dedicated
     * server; a scheduling failure is reported through {@link #fail(String)}.
     */
    private static void scheduleOnClient(Runnable task) {
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return;
        }
        try {
            // Cached after the first successful lookup; a failed lookup is tried again on the next
            // call.
            Method m = scheduleClient;
            if (m == null) {
                m = Class.forName("dev.renviria.client.ClientStatePuller")
                        .getDeclaredMethod("schedule", Runnable.class);
                scheduleClient = m;
            }
            m.invoke(null, task);
        } catch (Throwable t) {
            LogManager.getLogger(JeiLoadProgress.class)
                    .error("JEI Async: could not schedule GUI registration", t);
            fail("JEI failed to open");
        }
    }

    /** True when startup failed. */
    public static boolean failed() {
        return failed;
    }
}
