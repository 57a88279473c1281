// Stand-in for Iron's Spellbooks' ISpellContainer: the spells a stack holds, written to its tag.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    CompoundTag serialize();

    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        CompoundTag container = new CompoundTag();
        container.putString("id", spell.getSpellId());
        container.putInt("level", level);
        stack.m_41784_().m_128365_("irons_spellbooks:spell_container", container);
        return () -> container;
    }
}
