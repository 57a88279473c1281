// Stand-in for Minecraft's Item: an item type (stack size, durability, food) and the shared block-to-item map.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    final int maxStackSize;
    final int maxDamage;
    final boolean canRepair;
    private final FoodProperties foodProperties;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.canRepair = properties.canRepair;
        this.foodProperties = properties.food;
    }

    public static Item m_41439_(Block block) {
        return f_41373_.getOrDefault(block, Items.f_41852_);
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** Whether {@code repair} mends {@code stack} in an anvil; plain items take no material. */
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        // Unregistered items give "item.unregistered" here; Minecraft names them
        // "item.unregistered_sadface".
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public boolean isDamageable(ItemStack stack) {
        return maxDamage > 0;
    }

    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) {
        return foodProperties;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean canRepair = true;
        FoodProperties food;

        public Properties stacksTo(int size) {
            // No check here; Minecraft's Properties.stacksTo throws RuntimeException once
            // durability is set.
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties setNoRepair() {
            this.canRepair = false;
            return this;
        }
    }
}
