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
import java.util.concurrent.ExecutorService;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 1, 2 and 13: the mod loads as Forge loads it, checks its mixins, and ends its pools on stop. */
@ExtendWith(InGame.class)
class ModLoadingTest {

    private static String config() throws Exception {
        InGame.client(dir -> write(dir.resolve("config/renviria-client.toml"), "[loading]\nthreads = 5\n"));
        return Files.readString(InGame.gameDir().resolve("config/renviria-client.toml"));
    }

    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void loadsWithItsConfigAndSettings() throws Exception {
        String file = config();
        assertTrue(InGame.logged("JEI Async loaded; targeting JEI 15.71.0"));
        assertTrue(InGame.logged("through cpw.mods.modlauncher.TransformingClassLoader"));
        assertTrue(file.contains("threads = 5"), file);
        assertTrue(file.contains("recipeRowCapacity = 512"), file);
        assertTrue(file.contains("deferFocusLinks = true"), file);
        assertTrue(InGame.logged("[async-diag] effective settings: threads=5 recipeRowCapacity=512"));
    }

    @Test
    void systemPropertiesOverrideTheFileUnlessMalformedOrTooSmall() throws Exception {
        config();
        try {
            System.setProperty("renviria.threads", "3");
            System.setProperty("renviria.recipeRowCapacity", "0");
            System.setProperty("renviria.deferFocusLinks", "false");
            assertEquals(3, AsyncConfig.getThreadCount());
            assertEquals(512, AsyncConfig.getRecipeRowCapacity());
            assertFalse(AsyncConfig.deferFocusLinks());
            System.setProperty("renviria.threads", "three");
            assertEquals(5, AsyncConfig.getThreadCount());
        } finally {
            System.clearProperty("renviria.threads");
            System.clearProperty("renviria.recipeRowCapacity");
            System.clearProperty("renviria.deferFocusLinks");
        }
    }

    @Test
    void selfCheckLoadsEveryTargetAndCountsAMissingOne() throws Exception {
        config();
        assertTrue(InGame.logged("Mixin self-check: 36 target classes loaded"));
        Method forceLoad = MixinSelfCheck.class.getDeclaredMethod("forceLoad", List.class);
        forceLoad.setAccessible(true);
        assertEquals(1, forceLoad.invoke(null, List.of("mezz.jei.common.collect.Table", "mezz.jei.Missing")));
        assertTrue(InGame.logged("Mixin target mezz.jei.Missing failed to load"));
    }

    @Test
    void serverStoppingEndsThePoolsAndForgetsIncompatiblePlugins() throws Exception {
        config();
        ExecutorService pool = AsyncPluginSupport.getExecutor();
        IModPlugin plugin = new VanillaPlugin();
        AsyncPluginSupport.markIncompatible(plugin, "registerRecipes");
        Main.stop();
        assertTrue(pool.isShutdown());
        assertFalse(AsyncPluginSupport.isIncompatible(plugin));
    }
}
