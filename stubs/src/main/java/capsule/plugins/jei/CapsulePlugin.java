// Stand-in for Capsule's JEI plugin: registers one upgrade recipe per capsule level, built on the upgraded capsule item.
package capsule.plugins.jei;

import java.util.ArrayList;
import java.util.List;

import capsule.items.CapsuleItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CapsulePlugin implements IModPlugin {
    public static final RecipeType<ItemStack> UPGRADE = new RecipeType<>(new ResourceLocation("capsule", "upgrade"), ItemStack.class);

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("capsule", "jei");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<ItemStack> upgrades = new ArrayList<>();
        for (int level = 1; level <= 3; level++) {
            ItemStack upgraded = CapsuleItems.upgradedCapsule.m_7968_();
            upgraded.m_41784_().putInt("upgraded", level);
            upgrades.add(upgraded);
        }
        registration.addRecipes(UPGRADE, upgrades);
    }
}
