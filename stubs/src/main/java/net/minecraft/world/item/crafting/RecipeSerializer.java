// Stand-in for Minecraft's RecipeSerializer: writes a recipe to and reads it from the network buffer.
package net.minecraft.world.item.crafting;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    T m_8005_(ResourceLocation id, FriendlyByteBuf buf);

    void toNetwork(FriendlyByteBuf buf, T recipe);
}
