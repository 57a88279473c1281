/*
 * Starts the game through the InGame extension and checks that the client config file gets its
 * defaults, that system properties override it, that the mixin self-check counts loadable targets,
 * and that stopping ends worker pools. loadsWithItsConfigAndSettings runs first, so the startup
 * log it checks is produced during that test. Every test calls config() to start the client with
 * five threads and the three Holding plugins. The last test arms the Holding latch so that JEI
 * Async workers block during recipe registration, then quits and rejoins to check that the threads
 * end and JEI loads again.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import example.ExampleWorld;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.forge.startup.ClientLifecycleHandler;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/** The mod loads as Forge loads it, checks its mixins, and ends its pools on stop. */
@ExtendWith(InGame.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModLoadingTest {

    /** Found by JEI: once armed, registering its recipes holds a worker until the worker is interrupted. */
    public abstract static class Holding implements IModPlugin {
        /**
         * Starts at zero so plugins return at once. A test arms them by swapping in a new latch,
         * and volatile lets worker threads see that swap.
         */
        static volatile CountDownLatch holding = new CountDownLatch(0);

        @Override
        public ResourceLocation getPluginUid() {
            // Each subclass gets its own uid from its simple name, for example test:holda for
            // HoldA, so the three plugins never share a uid.
            return new ResourceLocation("test", getClass().getSimpleName().toLowerCase());
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            // Read once so the count check and countDown act on the same latch, even if the test
            // replaces the field meanwhile.
            CountDownLatch latch = holding;
            // With a count of 2, the first two plugins to arrive each count down and block. A
            // later one finds zero and returns.
            if (latch.getCount() > 0) {
                latch.countDown();
                try {
                    // Nothing ever counts this fresh latch down, so the worker waits here until it
                    // is interrupted.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    // await clears the interrupt flag when it throws, so the flag is set again for
                    // whatever runs next on the worker.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Three plugins: with two workers, two can occupy both threads while the third waits.
     */
    @JeiPlugin public static class HoldA extends Holding { }
    @JeiPlugin public static class HoldB extends Holding { }
    @JeiPlugin public static class HoldC extends Holding { }

    /**
     * The written file sets only threads = 5 in its loading section. The file read back is what
     * the game left after starting, which the first test expects to also hold defaulted keys.
     */
    private static String config() throws Exception {
        InGame.client(dir -> write(dir.resolve("config/renviria-client.toml"), "[loading]\nthreads = 5\n"),
                HoldA.class.getName(), HoldB.class.getName(), HoldC.class.getName());
        return Files.readString(InGame.gameDir().resolve("config/renviria-client.toml"));
    }

    /**
     * Parent directories are created first because the config folder may not exist yet. IO
     * failures come out as UncheckedIOException, so callers need not declare IOException.
     */
    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** First, so that the client's start, with its common setup's self-check, is logged during this test. */
    @Test
    @Order(1)
    void loadsWithItsConfigAndSettings() throws Exception {
        // Only threads = 5 was written, so recipeRowCapacity = 512 and deferFocusLinks = true can
        // only be in the file because the mod filled them in.
        String file = config();
        assertTrue(InGame.logged("JEI Async loaded; targeting JEI 15.71.0"));
        assertTrue(InGame.logged("JEI Async workers will load classes and services through cpw.mods.modlauncher.TransformingClassLoader"));
        assertTrue(file.contains("threads = 5"), file);
        assertTrue(file.contains("recipeRowCapacity = 512"), file);
        assertTrue(file.contains("deferFocusLinks = true"), file);
        assertTrue(InGame.logged("[async-diag] effective settings: threads=5 recipeRowCapacity=512"));
        assertTrue(InGame.logged("Mixin self-check: 36 target classes loaded"));
    }

    @Test
    void systemPropertiesOverrideTheFileUnlessMalformedOrTooSmall() throws Exception {
        config();
        try {
            System.setProperty("renviria.threads", "3");
            // 0 is too small, so the file's 512 is kept even though a property is set.
            System.setProperty("renviria.recipeRowCapacity", "0");
            System.setProperty("renviria.deferFocusLinks", "false");
            assertEquals(3, AsyncConfig.getThreadCount());
            assertEquals(512, AsyncConfig.getRecipeRowCapacity());
            assertFalse(AsyncConfig.deferFocusLinks());
            // A value that is not a number falls back to the file's 5, not to the 3 set before it.
            System.setProperty("renviria.threads", "three");
            assertEquals(5, AsyncConfig.getThreadCount());
        } finally {
            // Cleared in finally so later tests that read AsyncConfig see the file values again.
            System.clearProperty("renviria.threads");
            System.clearProperty("renviria.recipeRowCapacity");
            System.clearProperty("renviria.deferFocusLinks");
        }
    }

    @Test
    void selfCheckCountsAndLogsAMissingTarget() throws Exception {
        config();
        // forceLoad is reached by reflection because it is not accessible here. Given one JEI
        // class that exists and one name that does not, the expected result is 1.
        Method forceLoad = MixinSelfCheck.class.getDeclaredMethod("forceLoad", List.class);
        forceLoad.setAccessible(true);
        assertEquals(1, forceLoad.invoke(null, List.of("mezz.jei.common.collect.Table", "mezz.jei.Missing")));
        assertTrue(InGame.logged("Mixin target mezz.jei.Missing failed to load. A mixin for it is likely invalid."));
    }

    @Test
    void serverStoppingEndsThePoolsAndForgetsIncompatiblePlugins() throws Exception {
        config();
        // Taken before stopping so this same pool object can be checked afterwards.
        ExecutorService pool = AsyncPluginSupport.getExecutor();
        IModPlugin plugin = new VanillaPlugin();
        // Stopping must both shut the pool and clear this incompatible mark on VanillaPlugin.
        AsyncPluginSupport.markIncompatible(plugin, "registerRecipes");
        Main.stop();
        assertTrue(pool.isShutdown());
        assertFalse(AsyncPluginSupport.isIncompatible(plugin));
    }

    @Test
    void quittingWhileJeiLoadsEndsItsThreadsAndTheNextJoinLoadsJei() throws Exception {
        config();
        Minecraft minecraft = Minecraft.m_91087_();
        ExampleWorld world = new ExampleWorld(List.of("item minecraft:stick", "recipe test:rod minecraft:stick minecraft:stick"));
        // Two workers, so the two armed Holding plugins occupy every thread.
        System.setProperty("renviria.threads", "2");
        try {
            // The previous test shows that Main.stop shuts the current pool, so the join below
            // runs after the pool config() created has been ended.
            Main.stop();
            // Two plugins hold both workers while registering recipes; the third is queued when the player quits.
            Holding.holding = new CountDownLatch(2);
            join(minecraft, world);
            // Up to 500 ticks, each sleeping 10 ms (so at least five seconds), until both armed
            // plugins have counted down.
            for (int i = 0; i < 500 && Holding.holding.getCount() > 0; i++) {
                tick(minecraft);
            }
            // A zero timeout makes await return true only if the count is already zero, so the
            // test fails if both workers were never held.
            assertTrue(Holding.holding.await(0, TimeUnit.SECONDS));
            // Quits while both workers are blocked. After the stop, each JEI Async thread gets two
            // seconds to end and must not be alive afterwards.
            minecraft.leaveWorld();
            Main.stop();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("JEI Async")) {
                    thread.join(2000);
                    assertFalse(thread.isAlive(), thread.getName());
                }
            }

            // The latch is already at zero, so every Holding plugin now returns at once. The test
            // waits for a GUI screen and expects it to be a ContainerScreen.
            join(minecraft, world);
            for (int i = 0; i < 500 && ClientLifecycleHandler.guiScreen() == null; i++) {
                tick(minecraft);
            }
            assertTrue(ClientLifecycleHandler.guiScreen() instanceof ContainerScreen);
        } finally {
            System.clearProperty("renviria.threads");
        }
    }

    /**
     * The join and the recipe sync from world.recipes(0) are done together, so both joins in the
     * test match.
     */
    private static void join(Minecraft minecraft, ExampleWorld world) {
        Main.join(minecraft, world);
        Main.syncRecipes(minecraft, world.recipes(0));
    }

    /**
     * One tick and one frame, then 10 ms of sleep so worker threads get time to run.
     */
    private static void tick(Minecraft minecraft) throws InterruptedException {
        minecraft.runTick();
        minecraft.renderFrame();
        Thread.sleep(10);
    }
}
