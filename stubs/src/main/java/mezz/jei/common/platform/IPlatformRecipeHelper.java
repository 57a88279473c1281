// Stand-in for JEI's IPlatformRecipeHelper: platform checks used by JEI's vanilla recipe makers.
package mezz.jei.common.platform;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public interface IPlatformRecipeHelper {
    boolean canEnchant(ItemStack stack, Enchantment enchantment);
}
