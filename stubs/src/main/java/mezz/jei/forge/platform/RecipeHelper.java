// Stand-in for JEI Forge's RecipeHelper: platform recipe checks (can an enchantment go on an item).
package mezz.jei.forge.platform;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class RecipeHelper implements IPlatformRecipeHelper {
    @Override
    public boolean canEnchant(ItemStack stack, Enchantment enchantment) {
        return enchantment.m_6081_(stack);
    }
}
