// Stand-in for Avaritia's JEI plugin: registers the client level's recipes of Avaritia's extreme crafting type.
package committee.nova.mods.avaritia.init.compat.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public class AvaritiaJeiPlugin implements IModPlugin {
    @SuppressWarnings("unchecked")
    public static final RecipeType<Recipe<?>> EXTREME =
            new RecipeType<>(new ResourceLocation("avaritia", "extreme_crafting"), (Class<Recipe<?>>) (Class<?>) Recipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("avaritia", "jei_plugin");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<Recipe<?>> extreme = new ArrayList<>();
        for (Recipe<?> recipe : Minecraft.m_91087_().f_91073_.m_7465_().m_44051_()) {
            if (recipe.m_6423_().m_135827_().equals("avaritia")) {
                extreme.add(recipe);
            }
        }
        registration.addRecipes(EXTREME, extreme);
    }
}
