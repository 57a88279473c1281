// Stand-in for Minecraft's Recipe: a recipe with its id, type and network serializer.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;

public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();

    RecipeType<?> getType();

    RecipeSerializer<?> getSerializer();
}
