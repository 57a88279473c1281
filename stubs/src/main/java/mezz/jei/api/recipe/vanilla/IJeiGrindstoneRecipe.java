// Stand-in for JEI's IJeiGrindstoneRecipe: a grindstone disenchanting or repair shown by JEI.
package mezz.jei.api.recipe.vanilla;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IJeiGrindstoneRecipe {
    List<ItemStack> getTopInputs();

    List<ItemStack> getBottomInputs();

    List<ItemStack> getOutputs();

    int getMinXpReward();

    int getMaxXpReward();

    @Nullable ResourceLocation getUid();
}
