// Stand-in for Apotheosis' AdventureEvents: rebuilds a stack's enchantment levels with the bonus its affix data grants.
package dev.shadowsoffire.apotheosis.adventure;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.shadowsoffire.placebo.events.GetEnchantmentLevelEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.enchantment.Enchantment;

public class AdventureEvents {
    public void enchLevels(GetEnchantmentLevelEvent e) {
        CompoundTag tag = e.getStack().m_41783_();
        // Apotheosis lets each affix add levels; here one tag number raises all.
        int bonus = tag == null ? 0 : tag.getCompound("affix_data").getInt("enchant_levels");
        Map<Enchantment, Integer> levels = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> entry : e.getEnchantments().entrySet()) {
            levels.put(entry.getKey(), entry.getValue() + bonus);
        }
        e.setEnchantments(levels);
    }
}
