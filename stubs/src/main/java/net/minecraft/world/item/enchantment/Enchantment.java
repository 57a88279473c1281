// Stand-in for Minecraft's Enchantment: an enchantment with its category, maximum level, curse flag and compatibility.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    public final EnchantmentCategory f_44672_;
    private final int maxLevel;
    private final boolean curse;

    public Enchantment(EnchantmentCategory category, int maxLevel, boolean curse) {
        this.f_44672_ = category;
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    public int m_6586_() {
        return maxLevel;
    }

    public boolean m_6589_() {
        return curse;
    }

    public boolean m_6081_(ItemStack stack) {
        return f_44672_ != null && f_44672_.m_7454_(stack.m_41720_());
    }

    /** isCompatibleWith: both enchantments accept each other. */
    public boolean m_44695_(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    /** checkCompatibility: any other enchantment by default; an enchantment does not combine with itself. */
    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENCHANTMENT.m_7981_(this);
        return id == null ? super.toString() : id.m_135827_() + ":" + id.m_135815_();
    }
}
