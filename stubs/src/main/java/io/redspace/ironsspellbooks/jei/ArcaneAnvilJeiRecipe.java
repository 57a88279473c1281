// Stand-in for Iron's Spellbooks' ArcaneAnvilJeiRecipe: a spell's scroll and affinity ring as shown in the arcane anvil.
package io.redspace.ironsspellbooks.jei;

import io.redspace.ironsspellbooks.api.item.curios.AffinityData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ArcaneAnvilJeiRecipe {
    private static final Item SCROLL = new Item(new Item.Properties().stacksTo(1));
    private static final Item RING = new Item(new Item.Properties().stacksTo(1));

    public final ItemStack scroll = new ItemStack(SCROLL);
    public final ItemStack ring = new ItemStack(RING);

    public ArcaneAnvilJeiRecipe(AbstractSpell spell, int level) {
        ISpellContainer.createScrollContainer(spell, level, scroll);
        AffinityData.set(ring, new AffinityData(spell));
    }
}
