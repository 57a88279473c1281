// Stand-in for Minecraft's ClientPacketListener: the client's connection, owning its recipe manager.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final RecipeManager recipeManager;

    public ClientPacketListener(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Replaces the client recipes with the packet's. */
    public void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
        recipeManager.m_44024_(packet.getRecipes());
    }
}
