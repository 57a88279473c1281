// Stand-in for Supplementaries' SpecialRecipeDisplays: the sack coloring recipes shown in JEI, one output per dye.
package net.mehvahdjukaar.supplementaries.common.items.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SpecialRecipeDisplays {
    private static final String[] DYES = {"white", "red", "blue"};

    public static List<ItemStack> makeSackColoringRecipes() {
        Item sackItem = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("supplementaries", "sack"));
        ItemStack sack = sackItem.m_7968_();
        List<ItemStack> outputs = new ArrayList<>();
        for (String dye : DYES) {
            ItemStack dyed = new ItemStack(sack.m_41720_());
            dyed.m_41784_().putString("Color", dye);
            outputs.add(dyed);
        }
        return outputs;
    }
}
