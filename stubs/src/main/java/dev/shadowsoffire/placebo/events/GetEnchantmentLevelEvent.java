// Stand-in for Placebo's GetEnchantmentLevelEvent: the enchantment levels of a stack, which handlers may replace.
package dev.shadowsoffire.placebo.events;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class GetEnchantmentLevelEvent {
    private final ItemStack stack;
    private Map<Enchantment, Integer> enchantments;

    public GetEnchantmentLevelEvent(ItemStack stack, Map<Enchantment, Integer> enchantments) {
        this.stack = stack;
        this.enchantments = enchantments;
    }

    public ItemStack getStack() {
        return stack;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return enchantments;
    }

    public void setEnchantments(Map<Enchantment, Integer> enchantments) {
        this.enchantments = enchantments;
    }
}
