// Stand-in for Minecraft's ClientPacketListener: the client's connection, owning its recipe manager; Forge posts
// RecipesUpdatedEvent once the server's recipes are in.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.common.MinecraftForge;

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
        MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent(recipeManager));
    }
}
