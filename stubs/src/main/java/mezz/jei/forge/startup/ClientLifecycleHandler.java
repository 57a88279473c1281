// Stand-in for JEI Forge's ClientLifecycleHandler: finds the plugins, starts JEI when the StartEventObserver says so
// (JeiStarter's registration, then the ingredient list and the GUI's event handlers) and stops it again; sets JEI's client configs
// (its bookmark list's columns) and records the recipes the server synced.
package mezz.jei.forge.startup;

import java.util.List;
import java.util.Map;

import mezz.jei.common.Internal;
import mezz.jei.common.config.IngredientGridConfig;
import mezz.jei.common.network.IConnectionToServer;
import mezz.jei.forge.events.PermanentEventSubscriptions;
import mezz.jei.forge.events.RuntimeEventSubscriptions;
import mezz.jei.gui.events.GuiEventHandler;
import mezz.jei.gui.input.ClientInputHandler;
import mezz.jei.gui.startup.JeiEventHandlers;
import mezz.jei.gui.startup.JeiGuiStarter;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

public class ClientLifecycleHandler {
    private static volatile @Nullable JeiEventHandlers eventHandlers;

    private final JeiStarter jeiStarter;
    private final StartEventObserver startEventObserver;
    private final RuntimeEventSubscriptions runtimeSubscriptions = new RuntimeEventSubscriptions(MinecraftForge.EVENT_BUS);

    public ClientLifecycleHandler(IConnectionToServer serverConnection) {
        IngredientGridConfig bookmarkListConfig = new IngredientGridConfig();
        Internal.setClientConfigs(() -> bookmarkListConfig);
        Internal.setServerConnection(serverConnection);
        this.jeiStarter = new JeiStarter(ForgePluginFinder.getModPlugins());
        this.startEventObserver = new StartEventObserver(serverConnection, this::startJei, this::stopJei);
    }

    public void register(PermanentEventSubscriptions subscriptions) {
        // Keep the recipes the server sent, by id, for JEI's startup.
        subscriptions.register(RecipesUpdatedEvent.class, event -> {
            RecipeManager recipes = event.getRecipeManager();
            List<Recipe<?>> synced = recipes.getRecipeIds().<Recipe<?>>map(id -> recipes.byKey(id).orElseThrow()).toList();
            Internal.setClientSyncedRecipes(synced);
        });
        startEventObserver.register(subscriptions);
    }

    private void startJei() {
        jeiStarter.start();
        if (Internal.getOptionalJeiRuntime().isEmpty()) {
            return;
        }
        JeiGuiStarter.start(Internal.getJeiRuntime(), JeiGuiStarter.colors(Map.of()));
        JeiEventHandlers handlers = new JeiEventHandlers(new GuiEventHandler(), new ClientInputHandler(List.of()));
        eventHandlers = handlers;
        EventRegistration.registerEvents(runtimeSubscriptions, handlers);
    }

    private void stopJei() {
        runtimeSubscriptions.clear();
        eventHandlers = null;
        jeiStarter.stop();
    }

    /** The screen JEI's GUI follows, or null while its GUI is not attached. */
    public static @Nullable Screen guiScreen() {
        JeiEventHandlers handlers = eventHandlers;
        return handlers == null ? null : handlers.guiEventHandler().getScreen();
    }
}
