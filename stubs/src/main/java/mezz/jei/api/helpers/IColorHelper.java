// Stand-in for JEI's IColorHelper: the main colors of an item and their names, for color search.
package mezz.jei.api.helpers;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IColorHelper {
    List<Integer> getColors(ItemStack itemStack, int colorCount);

    String getClosestColorName(int color);
}
