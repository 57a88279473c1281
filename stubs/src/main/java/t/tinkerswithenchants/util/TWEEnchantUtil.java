// Stand-in for Tinkers with Enchants' TWEEnchantUtil: the enchantment categories a stack's item fits.
package t.tinkerswithenchants.util;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class TWEEnchantUtil {
    public static Set<EnchantmentCategory> getCategories(ItemStack stack) {
        Set<EnchantmentCategory> categories = EnumSet.noneOf(EnchantmentCategory.class);
        for (EnchantmentCategory category : EnchantmentCategory.values()) {
            if (category.m_7454_(stack.m_41720_())) {
                categories.add(category);
            }
        }
        return categories;
    }
}
