// Stand-in for Iron's Spellbooks' AffinityData: the spell a ring boosts, written to the ring's tag.
package io.redspace.ironsspellbooks.api.item.curios;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class AffinityData {
    private final AbstractSpell spell;

    public AffinityData(AbstractSpell spell) {
        this.spell = spell;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public static void set(ItemStack stack, AffinityData data) {
        CompoundTag affinity = new CompoundTag();
        affinity.putString("spell", data.spell.getSpellId());
        stack.m_41784_().m_128365_("irons_spellbooks:affinity_data", affinity);
    }
}
