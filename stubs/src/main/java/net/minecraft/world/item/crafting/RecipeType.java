// Stand-in for Minecraft's RecipeType: the kind a recipe is filed under, named by its id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return id.m_135827_() + ":" + id.m_135815_();
            }
        };
    }
}
