// Stand-in for JEI's JeiStarter: runs the plugin registration stages, builds the runtime and sets it in Internal.
package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Stopwatch;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.ingredients.IngredientBlacklistInternal;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.IngredientVisibility;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.load.registration.AdvancedRegistration;
import mezz.jei.library.load.registration.ModIngredientRegistration;
import mezz.jei.library.load.registration.RecipeCatalystRegistration;
import mezz.jei.library.load.registration.RecipeCategoryRegistration;
import mezz.jei.library.load.registration.RecipeRegistration;
import mezz.jei.library.load.registration.SubtypeRegistration;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;
import mezz.jei.library.plugins.vanilla.VanillaRecipeFactory;
import mezz.jei.library.recipes.RecipeManager;
import mezz.jei.library.recipes.RecipeManagerInternal;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.runtime.ScreenHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public final class JeiStarter {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<IModPlugin> plugins;
    private @Nullable IngredientManager ingredientManager;
    private @Nullable IngredientVisibility ingredientVisibility;

    public JeiStarter(List<IModPlugin> plugins) {
        List<IModPlugin> ordered = new ArrayList<>(plugins.size() + 1);
        // JEI's own vanilla plugin registers first
        IModPlugin vanilla = plugins.stream().filter(plugin -> plugin.getClass() == VanillaPlugin.class).findFirst().orElseGet(VanillaPlugin::new);
        // Only the vanilla plugin is moved, and one is created if absent; JEI's starter also moves
        // its internal plugin to the end.
        ordered.add(vanilla);
        plugins.stream().filter(plugin -> plugin != vanilla).forEach(ordered::add);
        this.plugins = List.copyOf(ordered);
    }

    public void start() {
        if (!Internal.hasClientRecipes()) {
            LOGGER.info("JEI is waiting for the server to send its recipes.");
            return;
        }
        if (ingredientManager != null) {
            stop();
        }
        Stopwatch totalTime = Stopwatch.createStarted();
        LOGGER.info("Starting JEI with {} plugins...", plugins.size());

        SubtypeInterpreters subtypeInterpreters = new SubtypeInterpreters();
        SubtypeRegistration subtypeRegistration = new SubtypeRegistration(subtypeInterpreters);
        PluginCaller.callOnPlugins("Registering item subtypes", plugins, plugin -> plugin.registerItemSubtypes(subtypeRegistration));

        ModIngredientRegistration ingredientRegistration = new ModIngredientRegistration(subtypeInterpreters);
        PluginCaller.callOnPlugins("Registering ingredients", plugins, plugin -> plugin.registerIngredients(ingredientRegistration));
        IngredientManager ingredientManager = new IngredientManager(ingredientRegistration.createRegisteredIngredients());
        IngredientBlacklistInternal blacklist = new IngredientBlacklistInternal(ingredientManager);
        ingredientManager.registerIngredientListener(blacklist);
        IngredientVisibility ingredientVisibility = new IngredientVisibility(blacklist, ingredientManager);

        RecipeCategoryRegistration categoryRegistration = new RecipeCategoryRegistration();
        PluginCaller.callOnPlugins("Registering categories", plugins, plugin -> plugin.registerCategories(categoryRegistration));

        RecipeCatalystRegistration catalystRegistration = new RecipeCatalystRegistration(ingredientManager);
        PluginCaller.callOnPlugins("Registering recipe catalysts", plugins, plugin -> plugin.registerRecipeCatalysts(catalystRegistration));

        RecipeManagerInternal recipeManagerInternal = new RecipeManagerInternal(categoryRegistration.getRecipeCategories(),
            catalystRegistration.getRecipeCatalysts(), ingredientManager, ingredientVisibility);
        RecipeRegistration recipeRegistration = new RecipeRegistration(ingredientManager, new VanillaRecipeFactory(), recipeManagerInternal);
        PluginCaller.callOnPlugins("Registering recipes", plugins, plugin -> plugin.registerRecipes(recipeRegistration));
        recipeManagerInternal.compact();

        // This stub skips stages JEI runs before this one, such as vanilla category extensions,
        // recipe transfer handlers and GUI handlers.
        AdvancedRegistration advancedRegistration = new AdvancedRegistration(ingredientManager);
        PluginCaller.callOnPlugins("Registering advanced plugins", plugins, plugin -> plugin.registerAdvanced(advancedRegistration));

        JeiRuntime runtime = new JeiRuntime(ingredientManager, ingredientVisibility, new RecipeManager(recipeManagerInternal), new ScreenHelper());
        this.ingredientManager = ingredientManager;
        this.ingredientVisibility = ingredientVisibility;
        Internal.setRuntime(runtime);
        PluginCaller.callOnPlugins("Sending Runtime", plugins, plugin -> plugin.onRuntimeAvailable(runtime));
        LOGGER.info("Starting JEI took {}", totalTime);
    }

    public void stop() {
        LOGGER.info("Stopping JEI");
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, IModPlugin::onRuntimeUnavailable);
        if (ingredientManager != null) {
            ingredientManager.onRuntimeStopped();
            ingredientManager = null;
        }
        if (ingredientVisibility != null) {
            ingredientVisibility.onRuntimeStopped();
            ingredientVisibility = null;
        }
        Internal.setRuntime(null);
    }
}
