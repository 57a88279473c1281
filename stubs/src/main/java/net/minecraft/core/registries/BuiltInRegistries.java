// Stand-in for Minecraft's BuiltInRegistries: the game's registries, also listed in a registry of registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "root")));
    /**
     * These registries are plain and start empty; Minecraft's item and block registries are
     * defaulted ones filled with the vanilla entries.
     */
    public static final Registry<Item> f_257033_ = create(Registries.f_256913_);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Enchantment> ENCHANTMENT = create(Registries.f_256762_);
    public static final Registry<RecipeSerializer<?>> f_256769_ = create(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register(key.m_135782_(), registry);
        return registry;
    }
}
