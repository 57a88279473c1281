/*
 * Force-loads a fixed list of class names and logs which ones fail to load. The 23 server-safe
 * names are always checked, and the 13 client-only names are added unless the game is a dedicated
 * server. Each class is loaded one at a time, so one failure does not stop the rest, and the
 * failures are counted. run then logs a summary and reads MixinApplied's count, which holds only
 * the handlers that have run so far. ModLifecycleEvents queues run as common-setup work.
 */
package dev.renviria;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Force-loads every mixin target class and logs which fail, so a moved or renamed target shows up
 * as a clear log line. Also reports how many mixins have recorded themselves as applied.
 */
final class MixinSelfCheck {

    /**
     * With no argument, log4j names the logger after the calling class, MixinSelfCheck.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Targets loaded on both client and dedicated server. */
    private static final List<String> SERVER_SAFE_TARGETS = List.of(
            "mezz.jei.common.collect.Table",
            "mezz.jei.common.collect.MultiMap",
            "mezz.jei.common.collect.SetMultiMap",
            "mezz.jei.common.collect.ListMultiMap",
            "mezz.jei.library.recipes.collect.RecipeTypeData",
            "mezz.jei.library.recipes.collect.IngredientUidIndex",
            "mezz.jei.library.recipes.collect.IngredientToRecipesMap",
            "mezz.jei.library.recipes.collect.RecipeIngredientTable",
            "mezz.jei.library.recipes.collect.RecipeMap",
            "mezz.jei.library.recipes.RecipeManagerInternal",
            "mezz.jei.library.recipes.RecipeManager",
            "mezz.jei.library.recipes.ExtendableRecipeCategoryHelper",
            "mezz.jei.library.load.registration.RecipeCategoryRegistration",
            "mezz.jei.library.recipes.PluginManager",
            "mezz.jei.library.ingredients.subtypes.SubtypeInterpreters",
            "mezz.jei.library.ingredients.RegisteredIngredients",
            "mezz.jei.library.ingredients.IngredientVisibility",
            "mezz.jei.library.ingredients.IngredientBlacklistInternal",
            "net.minecraftforge.eventbus.EventSubclassTransformer",
            "net.minecraft.world.item.CreativeModeTab",
            "mezz.jei.forge.platform.ModHelper",
            "mezz.jei.common.ingredients.itemStacks.TypedItemStack",
            "net.minecraft.util.thread.BlockableEventLoop");

    /** Targets loaded only on the client. */
    private static final List<String> CLIENT_ONLY_TARGETS = List.of(
            "mezz.jei.library.load.PluginCaller",
            "mezz.jei.library.ingredients.IngredientManager",
            "mezz.jei.library.ingredients.IngredientSet",
            "mezz.jei.gui.search.ElementSearch",
            "mezz.jei.gui.ingredients.IngredientFilter",
            "mezz.jei.common.util.RegistryUtil",
            "net.minecraft.client.Minecraft",
            "mezz.jei.forge.startup.EventRegistration",
            "mezz.jei.forge.startup.StartEventObserver",
            "mezz.jei.library.startup.JeiStarter",
            "net.minecraft.world.item.crafting.RecipeManager",
            "mezz.jei.gui.events.GuiEventHandler",
            "mezz.jei.gui.input.GuiTextFieldFilter");

    private MixinSelfCheck() {}

    /**
     * Forces every target and logs the result. On a dedicated server the client-only targets are
     * skipped.
     */
    static void run() {
        boolean client = isClient();
        // List.of gives an immutable list, so it is copied into an ArrayList before the
        // client-only names are appended.
        List<String> targets = new ArrayList<String>(SERVER_SAFE_TARGETS);
        if (client) {
            targets.addAll(CLIENT_ONLY_TARGETS);
        }
        int failures = forceLoad(targets);
        // On a dedicated server with no failures this logs "23 target classes loaded (13
        // client-only skipped)". On a client the suffix is empty and the count is 36.
        if (failures == 0) {
            LOGGER.info(
                    "Mixin self-check: {} target classes loaded{}",
                    targets.size(),
                    client ? "" : " (" + CLIENT_ONLY_TARGETS.size() + " client-only skipped)");
        } else {
            LOGGER.error("Mixin self-check: {} of {} target classes failed to load", failures, targets.size());
        }
        // MixinApplied.mark records each name once, so this counts distinct mixins, not calls.
        int applied = MixinApplied.appliedCount();
        if (applied == 0) {
            LOGGER.warn(
                    "No mixin has reported as applied. That is expected on a dedicated server, where JEI never"
                            + " calls the patched plugin dispatch, and for any mixin whose target method has not"
                            + " been reached yet; it is only meaningful on a client. If nothing applies on a"
                            + " client, the MixinConfigs manifest attribute is missing, so the config is never"
                            + " registered at all.");
        } else {
            LOGGER.info("{} mixin(s) confirmed applied: {}", applied, MixinApplied.applied());
        }
    }

    /** Returns how many of {@code classNames} fail to load. */
    private static int forceLoad(List<String> classNames) {
        int failures = 0;
        for (String className : classNames) {
            try {
                // Passing true runs each class's static initializer, so a failing initializer also
                // counts as a failure. Catching Throwable covers errors such as
                // NoClassDefFoundError and ExceptionInInitializerError as well as
                // ClassNotFoundException.
                Class.forName(className, true, MixinSelfCheck.class.getClassLoader());
            } catch (Throwable t) {
                failures++;
                // The throwable is passed after the only placeholder's argument, so log4j prints
                // its stack trace rather than formatting it into the message.
                LOGGER.error("Mixin target {} failed to load. A mixin for it is likely invalid.", className, t);
            }
        }
        return failures;
    }

    private static boolean isClient() {
        // Anything that is not a dedicated server counts as a client here.
        return !FMLEnvironment.dist.isDedicatedServer();
    }
}
