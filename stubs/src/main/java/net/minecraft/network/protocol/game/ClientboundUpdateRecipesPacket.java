// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: the server's recipe list, decoded entry by entry.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class ClientboundUpdateRecipesPacket {
    private final List<Recipe<?>> f_133629_;

    /** A recipe count, then per recipe its serializer type id, its id and the serializer's own data. */
    public ClientboundUpdateRecipesPacket(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<Recipe<?>> recipes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            recipes.add(fromNetwork(buf));
        }
        this.f_133629_ = recipes;
    }

    /** The server side: a packet carrying these recipes, to be written with {@link #write}. */
    public ClientboundUpdateRecipesPacket(Collection<Recipe<?>> recipes) {
        this.f_133629_ = List.copyOf(recipes);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(f_133629_.size());
        for (Recipe<?> recipe : f_133629_) {
            toNetwork(buf, recipe);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Recipe<?>> void toNetwork(FriendlyByteBuf buf, T recipe) {
        RecipeSerializer<T> serializer = (RecipeSerializer<T>) recipe.getSerializer();
        buf.writeResourceLocation(BuiltInRegistries.f_256769_.m_7981_(serializer));
        buf.writeResourceLocation(recipe.m_6423_());
        serializer.toNetwork(buf, recipe);
    }

    public List<Recipe<?>> getRecipes() {
        return f_133629_;
    }

    public static Recipe<?> fromNetwork(FriendlyByteBuf buf) {
        ResourceLocation type = buf.m_130281_();
        ResourceLocation id = buf.m_130281_();
        RecipeSerializer<?> serializer = BuiltInRegistries.f_256769_.m_7745_(type);
        if (serializer == null) {
            throw new IllegalArgumentException("Unknown recipe serializer " + type);
        }
        return serializer.m_8005_(id, buf);
    }
}
