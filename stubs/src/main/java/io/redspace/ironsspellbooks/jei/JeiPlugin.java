// Stand-in for Iron's Spellbooks' JEI plugin: its ItemFinder sorts JEI's item stacks into spell scrolls and imbuable items.
package io.redspace.ironsspellbooks.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.world.item.ItemStack;

public class JeiPlugin {
    public static class ItemFinder {
        public final List<ItemStack> scrolls = new ArrayList<>();
        public final List<ItemStack> imbuable = new ArrayList<>();

        public ItemFinder(IIngredientManager ingredientManager) {
            for (ItemStack stack : ingredientManager.getAllItemStacks()) {
                if (stack.m_41783_() != null && stack.m_41783_().m_128441_("irons_spellbooks:spell_container")) {
                    scrolls.add(stack);
                } else if (stack.m_41763_()) {
                    imbuable.add(stack);
                }
            }
        }
    }
}
