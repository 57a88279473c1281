// Stand-in for JEI's VanillaRecipeFactory: builds anvil recipes for plugins.
package mezz.jei.library.plugins.vanilla;

import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class VanillaRecipeFactory implements IVanillaRecipeFactory {
    @Override
    public IJeiAnvilRecipe createAnvilRecipe(List<ItemStack> leftInputs, List<ItemStack> rightInputs, List<ItemStack> outputs, @Nullable ResourceLocation uid) {
        ErrorUtil.checkNotEmpty(leftInputs, "leftInputs");
        ErrorUtil.checkNotEmpty(rightInputs, "rightInputs");
        ErrorUtil.checkNotEmpty(outputs, "outputs");
        return new AnvilRecipe(leftInputs, rightInputs, outputs, uid);
    }
}
