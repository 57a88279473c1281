/*
 * Gives worker threads a context classloader that can see game classes and, on a client, a
 * snapshot of client state. capture records the game loader, preferring a context loader accepted
 * by seesGame and otherwise resolving one from Item's defining loader; gameClassLoader calls
 * capture lazily. prepareCaller and callWithLoader swap in that loader, pull JEI's platform
 * service and client state, and restore the previous loader in finally. callWithLoader and
 * runRegistration also overlay the snapshot through ClientStatePuller and restore the prior
 * thread-local handles, so nested calls unwind correctly. runOnClient hands work to the client
 * thread and blocks until it finishes.
 */
package dev.renviria;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Steers worker threads around classloader boundaries.
 *
 * <ul>
 * <li>treat TransformingClassLoader and ModuleClassLoader as loaders that see the game</li>
 * <li>use the thread's loader when it already sees the game</li>
 * <li>otherwise use the remembered game loader, taken from the loader that defined Item</li>
 * </ul>
 */
public final class WorkerEnvironment {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Replaced each time capture sees a game-visible context loader; resolveGameLoader is
     * consulted only while this is still null.
     */
    private static volatile ClassLoader gameLoader;
    /**
     * Limits the loader announcement in remember to the first loader stored.
     */
    private static volatile boolean announcedLoader;
    // Client-only state; it is only pulled off a dedicated server, so it stays
    // null there.
    private static volatile Object clientSnapshot;
    private static volatile boolean jeiServicePulled;
    // Per-thread client snapshot, set while this thread runs work with the
    // snapshot installed.
    private static final ThreadLocal<Object> REGISTRATION_HANDLES = new ThreadLocal<>();
    /**
     * Reflective lookups cached after first use; a race may look one up twice, but both store an
     * equivalent Method.
     */
    private static volatile Method pullClient;
    private static volatile Method clientGameThread;
    private static volatile Method scheduleClient;

    private WorkerEnvironment() {
    }

    public static void capture() {
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        if (seesGame(current)) {
            remember(current);
            return;
        }

        if (gameLoader == null) {
            remember(resolveGameLoader());
        }
    }

    /**
     * Returns null only when capture could not remember any loader.
     */
    public static ClassLoader gameClassLoader() {
        ClassLoader loader = gameLoader;
        if (loader == null) {
            capture();
            loader = gameLoader;
        }
        return loader;
    }

    public static ThreadGroup workerThreadGroup() {
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return SidedThreadGroups.SERVER;
        }
        return SidedThreadGroups.CLIENT;
    }

    /**
     * With a remembered loader G, a thread loader that is G or passes seesGame is kept; any other,
     * for example the app loader, is replaced by G. Before capture has run, the thread loader is
     * passed through.
     */
    public static ClassLoader loaderForEvents(ClassLoader threadLoader) {
        ClassLoader game = gameLoader;
        if (game == null) {
            return threadLoader;
        }

        if (threadLoader == game || seesGame(threadLoader)) {
            return threadLoader;
        }

        return game;
    }

    /**
     * The game loader is installed only while state is pulled, so the caller's own loader is back
     * in place on return.
     */
    public static void prepareCaller() {
        capture();

        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        ClassLoader game = gameClassLoader();
        if (game != null) {
            thread.setContextClassLoader(game);
        }

        try {
            pullNeededState();
        } finally {
            thread.setContextClassLoader(previousLoader);
        }
    }

    public static void callWithLoader(Runnable task) {
        capture();

        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        ClassLoader game = gameClassLoader();
        if (game != null) {
            thread.setContextClassLoader(game);
        }

        // Saved so the finally block can put back an outer frame's handles instead of clearing
        // them.
        Object previousHandles = REGISTRATION_HANDLES.get();
        boolean overlaid = false;
        try {
            pullNeededState();
            // Off the client thread, overlay the captured client snapshot for
            // the duration of the task.
            if (clientSnapshot != null && !isClientGameThread()) {
                installClientFields(clientSnapshot);
                REGISTRATION_HANDLES.set(clientSnapshot);
                overlaid = true;
            }
            task.run();
        } finally {
            // Only restore when this frame installed the snapshot.
            if (overlaid) {
                restoreHandles(previousHandles);
            }
            thread.setContextClassLoader(previousLoader);
        }
    }

    /**
     * Unlike callWithLoader, this neither captures nor pulls state, and it overlays the last
     * pulled snapshot even on the client thread.
     */
    public static void runRegistration(Runnable task) {
        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        ClassLoader game = gameClassLoader();
        if (game != null) {
            thread.setContextClassLoader(game);
        }

        // Overlay the client snapshot on this thread for the duration of the task.
        Object previousHandles = REGISTRATION_HANDLES.get();
        Object snapshot = clientSnapshot;
        if (snapshot != null) {
            installClientFields(snapshot);
            REGISTRATION_HANDLES.set(snapshot);
        }
        try {
            task.run();
        } finally {
            if (snapshot != null) {
                restoreHandles(previousHandles);
            }
            thread.setContextClassLoader(previousLoader);
        }
    }

    /**
     * The game loader is looked up when the wrapper runs, on the executing thread, not when it is
     * created.
     */
    public static Runnable wrapLoader(Runnable task) {
        return () -> {
            Thread thread = Thread.currentThread();
            ClassLoader previousLoader = thread.getContextClassLoader();
            ClassLoader game = gameClassLoader();
            if (game != null) {
                thread.setContextClassLoader(game);
            }

            try {
                task.run();
            } finally {
                thread.setContextClassLoader(previousLoader);
            }
        };
    }

    /**
     * Null unless this thread is currently inside an overlay installed by callWithLoader or
     * runRegistration.
     */
    public static Object registrationHandles() {
        return REGISTRATION_HANDLES.get();
    }

    /**
     * Reads a public field named level from the snapshot by reflection; null when there is no
     * snapshot or the lookup fails.
     */
    public static Object clientLevelSnapshot() {
        Object snapshot = clientSnapshot;
        if (snapshot == null) {
            return null;
        }

        try {
            return snapshot.getClass().getField("level").get(snapshot);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void pullNeededState() {
        pullJeiService();
        pullClientHandles();
    }

    // Initializes JEI's platform service once, on the current context loader.
    private static void pullJeiService() {
        if (jeiServicePulled) {
            return;
        }
        try {
            Class<?> services = Class.forName("mezz.jei.common.platform.Services");
            services.getField("PLATFORM").get(null);
            jeiServicePulled = true;
        } catch (Throwable t) {
            // Warn once and do not retry.
            jeiServicePulled = true;
            LOGGER.warn("JEI Async: could not load JEI's platform service on the game classloader", t);
        }
    }

    // Pulls a snapshot of client state through ClientStatePuller, looked up by
    // name so this class does not link against client-only code.
    private static void pullClientHandles() {
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return;
        }
        try {
            Method pull = pullClient;
            if (pull == null) {
                pull = Class.forName("dev.renviria.client.ClientStatePuller").getDeclaredMethod("pull");
                pullClient = pull;
            }
            // A null result leaves the previous snapshot in place rather than clearing it.
            Object pulled = pull.invoke(null);
            if (pulled != null) {
                clientSnapshot = pulled;
            }
        } catch (Throwable t) {
            LOGGER.warn("JEI Async: could not pull client state for worker threads", t);
        }
    }

    public static boolean isClientGameThread() {
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return false;
        }

        try {
            Method check = clientGameThread;
            if (check == null) {
                check = Class.forName("dev.renviria.client.ClientStatePuller").getDeclaredMethod("isClientGameThread");
                clientGameThread = check;
            }

            // Boolean.TRUE.equals treats a null or non-Boolean return as false.
            return Boolean.TRUE.equals(check.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Runs the task on the client game thread and waits for it. Runs it directly
    // on a dedicated server, when already on the client thread, or when it
    // cannot be scheduled.
    public static void runOnClient(Runnable task) {
        if (FMLEnvironment.dist.isDedicatedServer() || isClientGameThread()) {
            task.run();
            return;
        }

        // Completed by the wrapped task, normally or with its exception, so the caller can block
        // until the client thread has run it.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable wrapped = () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        };

        try {
            Method schedule = scheduleClient;
            if (schedule == null) {
                schedule = Class.forName("dev.renviria.client.ClientStatePuller").getDeclaredMethod("schedule", Runnable.class);
                scheduleClient = schedule;
            }
            schedule.invoke(null, wrapped);
        } catch (Throwable t) {
            LOGGER.warn("JEI Async: could not move work onto the client thread", t);
            // If scheduling threw after the wrapper had already finished, the task is not run a
            // second time.
            if (!done.isDone()) {
                task.run();
            }
            return;
        }

        // A failure in the task resurfaces here as a CompletionException thrown by join.
        done.join();
    }

    // Copies the snapshot into the client fields through ClientStatePuller;
    // failures are ignored.
    private static void installClientFields(Object snapshot) {
        if (FMLEnvironment.dist.isDedicatedServer() || snapshot == null) {
            return;
        }

        try {
            Class<?> puller = Class.forName("dev.renviria.client.ClientStatePuller");
            puller.getMethod("installFields", Object.class).invoke(null, snapshot);
        } catch (Throwable ignored) {
        }
    }

    /**
     * remove rather than set(null) when no outer handles existed, so no empty entry lingers on the
     * thread.
     */
    private static void restoreHandles(Object previous) {
        if (previous == null) {
            REGISTRATION_HANDLES.remove();
        } else {
            REGISTRATION_HANDLES.set(previous);
        }
    }

    private static void remember(ClassLoader loader) {
        if (loader == null) {
            return;
        }

        gameLoader = loader;
        if (!announcedLoader) {
            announcedLoader = true;
            LOGGER.info("JEI Async workers will load classes and services through {}", loader.getClass().getName());
        }
    }

    /**
     * Falls back to the current context loader, then to this class's own loader, when Item cannot
     * be loaded or reports no loader.
     */
    private static ClassLoader resolveGameLoader() {
        try {
            ClassLoader defined = Class.forName("net.minecraft.world.item.Item").getClassLoader();
            if (defined != null) {
                return defined;
            }
        } catch (ClassNotFoundException ignored) {
        }

        ClassLoader current = Thread.currentThread().getContextClassLoader();
        if (current != null) {
            return current;
        }

        return WorkerEnvironment.class.getClassLoader();
    }

    /**
     * Matches by class name only, so this class needs no compile-time link to modlauncher types.
     */
    private static boolean seesGame(ClassLoader loader) {
        if (loader == null) {
            return false;
        }

        String name = loader.getClass().getName();
        return name.equals("cpw.mods.modlauncher.TransformingClassLoader") || name.equals("cpw.mods.cl.ModuleClassLoader");
    }
}
