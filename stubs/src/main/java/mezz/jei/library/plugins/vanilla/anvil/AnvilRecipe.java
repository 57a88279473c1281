// Stand-in for JEI's AnvilRecipe: an anvil combination (left inputs, right inputs, outputs).
package mezz.jei.library.plugins.vanilla.anvil;

import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class AnvilRecipe implements IJeiAnvilRecipe {
    private final List<ItemStack> leftInputs;
    private final List<ItemStack> rightInputs;
    private final List<ItemStack> outputs;
    private final @Nullable ResourceLocation uid;

    public AnvilRecipe(List<ItemStack> leftInputs, List<ItemStack> rightInputs, List<ItemStack> outputs, @Nullable ResourceLocation uid) {
        this.leftInputs = List.copyOf(leftInputs);
        this.rightInputs = List.copyOf(rightInputs);
        this.outputs = List.copyOf(outputs);
        this.uid = uid;
    }

    @Override
    public List<ItemStack> getLeftInputs() {
        return leftInputs;
    }

    @Override
    public List<ItemStack> getRightInputs() {
        return rightInputs;
    }

    @Override
    public List<ItemStack> getOutputs() {
        return outputs;
    }

    @Override
    public @Nullable ResourceLocation getUid() {
        return uid;
    }
}
