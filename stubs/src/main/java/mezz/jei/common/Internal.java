// Stand-in for JEI's Internal: static holders for the running JEI (runtime, configs, server connection, synced recipes).
package mezz.jei.common;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.config.IClientToggleState;
import mezz.jei.common.config.IJeiClientConfigs;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.network.IConnectionToServer;

import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

public final class Internal {
    private static volatile @Nullable IJeiRuntime jeiRuntime;
    private static volatile @Nullable IJeiClientConfigs clientConfigs;
    private static volatile @Nullable IClientToggleState toggleState;
    private static volatile @Nullable IConnectionToServer serverConnection;
    private static volatile @Nullable IInternalKeyMappings keyMappings;
    private static volatile @Nullable List<Recipe<?>> clientSyncedRecipes;

    private Internal() {
    }

    private static <T> T require(@Nullable T value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " has not been set yet.");
        }
        return value;
    }

    public static IJeiRuntime getJeiRuntime() {
        return require(jeiRuntime, "Jei Runtime");
    }

    public static Optional<IJeiRuntime> getOptionalJeiRuntime() {
        return Optional.ofNullable(jeiRuntime);
    }

    public static void setRuntime(@Nullable IJeiRuntime runtime) {
        jeiRuntime = runtime;
    }

    public static IJeiClientConfigs getClientConfigs() {
        return require(clientConfigs, "Jei Client Configs");
    }

    public static void setClientConfigs(IJeiClientConfigs configs) {
        clientConfigs = configs;
    }

    public static IClientToggleState getClientToggleState() {
        return require(toggleState, "Jei Client Toggle State");
    }

    public static void setClientToggleState(IClientToggleState state) {
        toggleState = state;
    }

    public static IConnectionToServer getServerConnection() {
        return require(serverConnection, "Jei Server Connection");
    }

    public static void setServerConnection(IConnectionToServer connection) {
        serverConnection = connection;
    }

    public static IInternalKeyMappings getKeyMappings() {
        return require(keyMappings, "Jei Key Mappings");
    }

    public static void setKeyMappings(IInternalKeyMappings mappings) {
        keyMappings = mappings;
    }

    /** Whether the server has sent its recipes to this client. */
    public static boolean hasClientRecipes() {
        List<Recipe<?>> recipes = clientSyncedRecipes;
        return recipes != null && !recipes.isEmpty();
    }

    public static boolean hasClientSyncedRecipes() {
        return clientSyncedRecipes != null;
    }

    public static List<Recipe<?>> getClientSyncedRecipes() {
        return require(clientSyncedRecipes, "Client synced recipes");
    }

    public static void setClientSyncedRecipes(@Nullable List<Recipe<?>> recipes) {
        clientSyncedRecipes = recipes == null ? null : List.copyOf(recipes);
    }
}
