// Stand-in for Minecraft's ClientLevel: the joined world, with its connection's recipe manager and its registries.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientLevel {
    private final ClientPacketListener connection;
    private final RegistryAccess registryAccess;

    public ClientLevel(ClientPacketListener connection, RegistryAccess registryAccess) {
        this.connection = connection;
        this.registryAccess = registryAccess;
    }

    /** getRecipeManager */
    public RecipeManager m_7465_() {
        return connection.getRecipeManager();
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}
