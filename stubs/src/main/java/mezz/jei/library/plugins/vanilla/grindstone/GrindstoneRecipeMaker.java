// Stand-in for JEI's GrindstoneRecipeMaker: builds the grindstone disenchanting and self-repair recipes.
package mezz.jei.library.plugins.vanilla.grindstone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.library.util.ResourceLocationUtil;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GrindstoneRecipeMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    private GrindstoneRecipeMaker() {
    }

    public static List<IJeiGrindstoneRecipe> getGrindstoneRecipes(IIngredientManager ingredientManager, IPlatformRecipeHelper platformHelper) {
        GrindstoneMenu grindstoneMenu = new GrindstoneMenu();
        return getGrindstoneRecipes(ingredientManager, platformHelper, grindstoneMenu);
    }

    public static List<IJeiGrindstoneRecipe> getGrindstoneRecipes(IIngredientManager ingredientManager, IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu) {
        return Stream.concat(
            getDisenchantRecipes(platformHelper, grindstoneMenu),
            getRepairRecipes(platformHelper, ingredientManager, grindstoneMenu)
        ).toList();
    }

    private static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu) {
        Registry<Enchantment> enchantmentRegistry = RegistryUtil.getRegistry(Registries.f_256762_);
        Registry<Item> itemRegistry = RegistryUtil.getRegistry(Registries.f_256913_);
        List<ItemStack> enchantable = new ArrayList<>();
        for (Item item : itemRegistry) {
            ItemStack stack = new ItemStack(item);
            if (stack.m_41792_()) {
                enchantable.add(stack);
            }
        }
        List<IJeiGrindstoneRecipe> recipes = new ArrayList<>();
        for (Enchantment enchantment : enchantmentRegistry.m_123024_().toList()) {
            if (enchantment.m_6589_()) {
                continue;
            }
            ResourceLocation enchantmentUid = enchantmentRegistry.m_7981_(enchantment);
            List<ItemStack> supported = enchantable.stream()
                .filter(stack -> canEnchant(platformHelper, stack, enchantment, enchantmentUid))
                .toList();
            if (supported.isEmpty()) {
                continue;
            }
            for (int level = 1; level <= Math.min(enchantment.m_6586_(), 10); level++) {
                List<ItemStack> topInputs = new ArrayList<>(supported.size());
                for (ItemStack stack : supported) {
                    ItemStack enchanted = stack.m_41777_();
                    enchanted.m_41663_(enchantment, level);
                    topInputs.add(enchanted);
                }
                List<ItemStack> bottomInputs = Collections.nCopies(supported.size(), ItemStack.f_41583_);
                recipes.add(new GrindstoneRecipe(topInputs, bottomInputs, supported, -1, -1, getDisenchantmentRecipeUid(enchantmentUid, level)));
            }
        }
        return recipes.stream();
    }

    private static boolean canEnchant(IPlatformRecipeHelper platformHelper, ItemStack originalItem, Enchantment enchantment, ResourceLocation enchantmentUid) {
        try {
            return platformHelper.canEnchant(originalItem, enchantment);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Failed to check if {} can be enchanted with {}", originalItem, enchantmentUid, e);
            return false;
        }
    }

    private static ResourceLocation getDisenchantmentRecipeUid(ResourceLocation enchantmentUid, int level) {
        String path = "grindstone.disenchantment." + enchantmentUid.m_135827_() + "." + enchantmentUid.m_135815_() + "." + level;
        return new ResourceLocation("minecraft", ResourceLocationUtil.sanitizePath(path));
    }

    private static Stream<IJeiGrindstoneRecipe> getRepairRecipes(IPlatformRecipeHelper platformHelper, IIngredientManager ingredientManager, GrindstoneMenu grindstoneMenu) {
        List<IJeiGrindstoneRecipe> recipes = new ArrayList<>();
        for (ItemStack stack : ingredientManager.getAllIngredients(VanillaTypes.ITEM_STACK)) {
            if (!stack.m_41763_() || !stack.isRepairable()) {
                continue;
            }
            int max = stack.m_41776_();
            ItemStack damaged = stack.m_41777_();
            damaged.m_41721_(max * 3 / 4);
            int remaining = max - damaged.m_41773_();
            ItemStack output = stack.m_41777_();
            output.m_41721_(Math.max(0, max - (remaining * 2 + max * 5 / 100)));
            String path = ResourceLocationUtil.sanitizePath("grindstone.self_repair." + stack.m_41720_().m_5524_());
            recipes.add(new GrindstoneRecipe(List.of(damaged), List.of(damaged.m_41777_()), List.of(output), -1, -1, new ResourceLocation("minecraft", path)));
        }
        return recipes.stream();
    }
}
