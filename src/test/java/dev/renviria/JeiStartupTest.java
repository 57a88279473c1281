/*
 * Checks, inside the client, that JEI's startup runs on a loader thread behind a progress bar,
 * holds until the server recipe sync arrives, and then attaches its GUI to the screen already
 * open. Slow and OptOut are found by JEI as real plugins and record their threads, while Probe
 * plugins go straight to PluginCaller.callOnPlugins to test how async and inline plugins are
 * split, retried on the render thread after failures, and ordered. Other tests drive
 * JeiLoadProgress and RenderThreadGuard directly. client starts the game with both plugin classes
 * and builds the shared ExampleWorld once; frames ticks and renders while capturing System.out.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renviria.api.IAsyncCompatiblePlugin;
import example.ExampleWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.forge.startup.ClientLifecycleHandler;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** JEI starts off the render thread with a progress bar, its plugins registering concurrently. */
@ExtendWith(InGame.class)
class JeiStartupTest {

    /**
     * Thread names the assertions compare against: workers report the loader's name, inline calls
     * the render thread's.
     */
    private static final String LOADER = "JEI Async Plugin Loader";
    private static final String RENDER = "Render thread";
    /**
     * Static so the world is built once and shared by every test in this class.
     */
    private static ExampleWorld world;

    /** Found by JEI: registers on workers, taking a while so frames show the bar. */
    @JeiPlugin
    public static class Slow implements IModPlugin {
        /**
         * Names of the threads registerRecipes ran on; the startup test expects the loader first.
         */
        static final List<String> THREADS = new CopyOnWriteArrayList<>();

        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("test", "slow");
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            THREADS.add(Thread.currentThread().getName());
            // The 150 ms pauses keep stages running over several frames so the bar is drawn.
            sleep(150);
        }

        @Override
        public void onRuntimeAvailable(IJeiRuntime runtime) {
            sleep(150);
        }
    }

    /** Found by JEI: opts out of workers. */
    @JeiPlugin
    public static class OptOut implements IAsyncCompatiblePlugin {
        static final List<String> THREADS = new CopyOnWriteArrayList<>();

        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("test", "opt_out");
        }

        @Override
        public boolean canExecuteAsync() {
            // False keeps it off the workers; in the startup test it runs on "JEI Async Startup".
            return false;
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            THREADS.add(Thread.currentThread().getName());
        }
    }

    /** A plugin handed straight to PluginCaller; records where it ran, then does its part. */
    static final class Probe implements IAsyncCompatiblePlugin {
        /**
         * One entry per call, so a retry shows as a second name, such as [LOADER, RENDER].
         */
        final List<String> threads = new CopyOnWriteArrayList<>();
        private final ResourceLocation uid;
        private final boolean async;
        private final Runnable body;

        Probe(String uid, boolean async, Runnable body) {
            this.uid = new ResourceLocation(uid);
            this.async = async;
            this.body = body;
        }

        @Override
        public ResourceLocation getPluginUid() {
            return uid;
        }

        @Override
        public boolean canExecuteAsync() {
            return async;
        }

        /**
         * Every plugin passed must be a Probe, or the cast fails inside the callback.
         */
        static void call(List<IModPlugin> plugins) {
            PluginCaller.callOnPlugins("Registering probes", plugins, plugin -> {
                Probe probe = (Probe) plugin;
                probe.threads.add(Thread.currentThread().getName());
                probe.body.run();
            });
        }
    }

    private static Minecraft client() throws Exception {
        // Both plugin class names are passed so JEI finds them; the world has two items and two
        // recipes.
        Minecraft minecraft = InGame.client(dir -> { }, Slow.class.getName(), OptOut.class.getName());
        if (world == null) {
            world = new ExampleWorld(List.of("item minecraft:stick", "item minecraft:iron_ingot",
                    "recipe minecraft:stick minecraft:stick minecraft:iron_ingot",
                    "recipe test:rod minecraft:stick minecraft:stick minecraft:stick"));
        }
        return minecraft;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks and renders frames until {@code done} or {@code ticks} ran out; returns what the frames drew. */
    private static String frames(Minecraft minecraft, BooleanSupplier done, int ticks) {
        // Swaps System.out to capture what the frames draw and restores it in finally even if a
        // tick throws; the loop stops early once done is true.
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(drawn, true));
        try {
            for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
                minecraft.runTick();
                minecraft.renderFrame();
                sleep(10);
            }
        } finally {
            System.setOut(out);
        }
        return drawn.toString();
    }

    @Test
    void jeiStartsOffTheRenderThreadWithABarThenItsGuiAdoptsTheOpenScreen() throws Exception {
        Minecraft minecraft = client();
        minecraft.joinWorld(world.registries());
        ContainerScreen chest = new ContainerScreen(new Container() { }, Component.m_237113_("Chest"));
        minecraft.setScreen(chest);
        // Three frames before the sync: JEI must say it is holding and no runtime may exist yet.
        frames(minecraft, () -> false, 3);
        assertTrue(InGame.logged("JEI Async: holding JEI startup until the server recipe sync arrives"));
        assertTrue(Internal.getOptionalJeiRuntime().isEmpty());

        Main.syncRecipes(minecraft, world.recipes(0));
        // After the sync, frames run until JEI's GUI has a screen, up to 1000 ticks.
        String frames = frames(minecraft, () -> ClientLifecycleHandler.guiScreen() != null, 1000);
        assertSame(chest, ClientLifecycleHandler.guiScreen());
        assertTrue(InGame.logged("JEI's GUI follows ContainerScreen[Chest 427x240] on the Render thread"));
        assertTrue(frames.contains("drawString \"Loading JEI  "), frames);
        // The bar must show a stage label with a single-digit count out of 3.
        assertTrue(frames.matches("(?s).*\"(Registering recipes|Sending Runtime) \\(\\d/3\\)\".*"), frames);
        // One more frame after the load draws no bar.
        assertFalse(frames(minecraft, () -> false, 1).contains("Loading JEI"));
        assertEquals(LOADER, Slow.THREADS.get(0));
        assertEquals(List.of("JEI Async Startup"), OptOut.THREADS);
        assertTrue(InGame.logged("Registering recipes took {} (1 inline, 2 async)"));
        minecraft.leaveWorld();
    }

    @Test
    void asyncPluginsRunTogetherOnWorkersAndOptOutsRunOnTheCallingThread() throws Exception {
        client();
        // Each async probe counts down and waits for the other, so they pass only if both run at
        // once; a lone run times out as "ran alone".
        CountDownLatch meet = new CountDownLatch(2);
        Runnable together = () -> {
            meet.countDown();
            try {
                assertTrue(meet.await(5, TimeUnit.SECONDS), "ran alone");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        Probe first = new Probe("test:first", true, together);
        Probe inline = new Probe("test:inline", false, () -> { });
        Probe second = new Probe("test:second", true, together);
        Probe.call(List.of(first, inline, second));
        assertEquals(List.of(LOADER), first.threads);
        assertEquals(List.of(LOADER), second.threads);
        assertEquals(List.of(RENDER), inline.threads);
        assertTrue(InGame.logged("Registering probes took {} (1 inline, 2 async)"));
    }

    @Test
    void failuresOffThreadAreRetriedWhereTheyCanSucceed() throws Exception {
        Minecraft minecraft = client();
        AtomicBoolean raceOnce = new AtomicBoolean(true);
        // Fails only on the loader thread, so its retry on the render thread succeeds.
        Probe offThread = new Probe("test:off_thread", true, () -> {
            if (Thread.currentThread().getName().equals(LOADER)) {
                throw new IllegalStateException("not on a worker");
            }
        });
        // An "already registered" error is not retried: the probe runs once.
        Probe duplicate = new Probe("test:duplicate", true, () -> {
            throw new IllegalArgumentException("Category test:x is already registered");
        });
        // Throws only the first time; it is retried and, unlike the others, not marked
        // incompatible.
        Probe race = new Probe("test:race", true, () -> {
            if (raceOnce.getAndSet(false)) {
                throw new ConcurrentModificationException();
            }
        });
        // Calling minecraft.execute from the worker fails there and is retried on the client
        // thread, as the log line confirms.
        Probe executor = new Probe("test:executor", true, () -> minecraft.execute(() -> { }));
        Probe.call(List.of(offThread, duplicate, race, executor));
        assertEquals(List.of(LOADER, RENDER), offThread.threads);
        assertEquals(List.of(LOADER), duplicate.threads);
        assertEquals(List.of(LOADER, RENDER), race.threads);
        assertEquals(List.of(LOADER, RENDER), executor.threads);
        assertTrue(InGame.logged("Caught an error from mod plugin off-thread: class dev.renviria.JeiStartupTest$Probe test:executor (running it on the client thread instead)"));
        assertTrue(AsyncPluginSupport.isIncompatible(offThread) && AsyncPluginSupport.isIncompatible(duplicate));
        assertFalse(AsyncPluginSupport.isIncompatible(race));

        // JEI's own plugin is always retried, and its failure fails the stage.
        List<String> vanilla = new CopyOnWriteArrayList<>();
        // JEI's own plugin is retried even after "already registered", and the second failure is
        // rethrown to the caller.
        assertThrows(IllegalArgumentException.class, () -> PluginCaller.callOnPlugins("Registering vanilla",
                List.of(new VanillaPlugin()), plugin -> {
                    vanilla.add(Thread.currentThread().getName());
                    throw new IllegalArgumentException("minecraft:crafting is already registered");
                }));
        assertEquals(List.of(LOADER, RENDER), vanilla);
    }

    @Test
    void tinkersAndAvaritiaRunLastAfterTheSyncedRecipesAreRestored() throws Exception {
        Minecraft minecraft = client();
        minecraft.joinWorld(world.registries());
        RecipeManager manager = minecraft.f_91073_.m_7465_();
        List<Recipe<?>> synced = world.recipes(0);
        Internal.setClientSyncedRecipes(synced);
        // The manager gets every synced recipe but the first, so avaritia seeing the full count
        // proves the synced list was put back before it ran.
        manager.m_44024_(synced.subList(1, synced.size()));
        List<String> order = new CopyOnWriteArrayList<>();
        int[] seen = new int[1];
        // tinkers and avaritia are async-capable, yet both run after "other" despite its 100 ms
        // pause, and tinkers on the render thread.
        Probe tinkers = new Probe("tconstruct:jei_plugin", true, () -> order.add("tinkers"));
        Probe avaritia = new Probe("avaritia:jei_plugin", true, () -> {
            order.add("avaritia");
            seen[0] = manager.m_44051_().size();
        });
        Probe other = new Probe("test:other", true, () -> {
            sleep(100);
            order.add("other");
        });
        try {
            Probe.call(List.of(tinkers, avaritia, other));
        } finally {
            // Always clears the synced recipes and leaves the world so later tests start clean.
            Internal.setClientSyncedRecipes(null);
            minecraft.leaveWorld();
        }
        assertEquals(List.of("other", "tinkers", "avaritia"), order);
        assertEquals(List.of(RENDER), tinkers.threads);
        assertEquals(synced.size(), seen[0]);
    }

    @Test
    void aWorkersRecipeCopiesSurviveReadsOutsideThePluginScope() throws Exception {
        client();
        ExampleWorld.Shapeless base = (ExampleWorld.Shapeless) world.recipes(0).get(0);
        List<Recipe<?>> recipes = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // 200 copies sharing the first recipe's result and inputs, each under its own id.
            recipes.add(new ExampleWorld.Shapeless(new ResourceLocation("test:copy_" + i), base.result(), base.inputs()));
        }
        RecipeManager manager = new RecipeManager();
        manager.m_44024_(recipes);
        AtomicBoolean reading = new AtomicBoolean(true);
        // The worker reads inside plugin scope 20000 times while this thread keeps reading the
        // same manager; both counts must stay 200 throughout.
        CompletableFuture<Void> worker = CompletableFuture.runAsync(() -> {
            RenderThreadGuard.enterPluginRegistration();
            try {
                for (int i = 0; i < 20000; i++) {
                    assertEquals(200, manager.getAllRecipesFor(ExampleWorld.CRAFTING).size());
                    assertEquals(200, manager.m_44051_().size());
                }
            } finally {
                RenderThreadGuard.exitPluginRegistration();
                reading.set(false);
            }
        });
        while (reading.get()) {
            manager.getAllRecipesFor(ExampleWorld.CRAFTING);
            manager.m_44051_();
        }
        worker.get(10, TimeUnit.SECONDS);
    }

    @Test
    void theBarFollowsStagesAndPluginsAndShowsAFailure() throws Exception {
        client();
        // Two of four plugins done gives 0.5/17 of the bar and the next stage starts at 1/17; a
        // failure then sets the label, fills the bar and keeps it visible until finish.
        JeiLoadProgress.begin(() -> { });
        JeiLoadProgress.beginStage("Registering recipes", 4);
        JeiLoadProgress.pluginFinished();
        JeiLoadProgress.pluginFinished();
        assertEquals(0.5f / 17, JeiLoadProgress.fraction(), 1e-6);
        assertEquals("Registering recipes (2/4)", JeiLoadProgress.label());
        JeiLoadProgress.beginStage("Sending Runtime", 1);
        assertEquals(1f / 17, JeiLoadProgress.fraction(), 1e-6);
        assertEquals("Sending Runtime", JeiLoadProgress.label());
        JeiLoadProgress.fail("JEI failed to load");
        assertEquals("JEI failed to load", JeiLoadProgress.label());
        assertTrue(JeiLoadProgress.isVisible());
        assertEquals(1f, JeiLoadProgress.fraction());
        JeiLoadProgress.finish();
    }

    @Test
    void aStopThenAStartDuringLoadingBecomesARestart() throws Exception {
        client();
        // A stop then a start during loading merge into one restart, consumed once; a later stop
        // alone stays a stop, and after finish requestRestart queues nothing.
        JeiLoadProgress.begin(() -> { });
        JeiLoadProgress.noteListeningDuringLoad();
        JeiLoadProgress.noteStartDuringLoad();
        assertFalse(JeiLoadProgress.consumeStop());
        assertTrue(JeiLoadProgress.consumeRestart());
        assertFalse(JeiLoadProgress.consumeRestart());
        JeiLoadProgress.noteListeningDuringLoad();
        assertFalse(JeiLoadProgress.consumeRestart());
        assertTrue(JeiLoadProgress.consumeStop());
        JeiLoadProgress.finish();
        JeiLoadProgress.requestRestart();
        assertFalse(JeiLoadProgress.consumeRestart());
    }

    @Test
    void workersInPluginScopeNeitherDrainNorUseTheClientLoopDuringADispatch() throws Exception {
        Minecraft minecraft = client();
        AtomicBoolean ran = new AtomicBoolean();
        // The worker queues a task, then in plugin scope pollTask returns false without running
        // it; inside a client dispatch both pollTask and execute throw. The task runs only when
        // runAllTasks runs it.
        CompletableFuture.runAsync(() -> {
            minecraft.execute(() -> ran.set(true));
            RenderThreadGuard.enterPluginRegistration();
            try {
                assertFalse(minecraft.pollTask());
                RenderThreadGuard.enterClientDispatch();
                assertThrows(RenderThreadGuard.OffThreadClientExecutorException.class, minecraft::pollTask);
                assertThrows(RenderThreadGuard.OffThreadClientExecutorException.class, () -> minecraft.execute(() -> { }));
            } finally {
                RenderThreadGuard.exitClientDispatch();
                RenderThreadGuard.exitPluginRegistration();
            }
        }).join();
        assertFalse(ran.get());
        minecraft.runAllTasks();
        assertTrue(ran.get());
    }
}
