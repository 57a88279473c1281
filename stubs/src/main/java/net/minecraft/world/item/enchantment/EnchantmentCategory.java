// Stand-in for Minecraft's EnchantmentCategory: which items an enchantment fits, as a test on the item.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.Item;

public enum EnchantmentCategory {
    BREAKABLE(item -> item.m_7968_().m_41763_()),
    VANISHABLE(item -> true);

    private final Predicate<Item> delegate;

    EnchantmentCategory(Predicate<Item> delegate) {
        this.delegate = delegate;
    }

    public boolean m_7454_(Item item) {
        return delegate.test(item);
    }
}
