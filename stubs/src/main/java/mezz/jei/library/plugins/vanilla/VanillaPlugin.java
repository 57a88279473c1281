// Stand-in for JEI's VanillaPlugin: registers item stacks, the crafting/anvil/grindstone categories and their recipes.
package mezz.jei.library.plugins.vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.common.platform.Services;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.load.registration.ModIngredientRegistration;
import mezz.jei.library.plugins.vanilla.anvil.AnvilRecipeMaker;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

@JeiPlugin
public class VanillaPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("minecraft", "minecraft");
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        IIngredientSubtypeInterpreter<ItemStack> storedEnchantments = (stack, context) -> {
            Registry<Enchantment> enchantments = RegistryUtil.getRegistry(Registries.f_256762_);
            StringBuilder info = new StringBuilder();
            EnchantmentHelper.m_44831_(stack).forEach((enchantment, level) ->
                info.append(info.length() == 0 ? "" : ",").append(enchantments.m_7981_(enchantment)).append('=').append(level));
            return info.toString();
        };
        // Only Items.f_42690_ gets an interpreter in this stub; JEI's VanillaPlugin also registers
        // ones for potions and tipped arrows.
        registration.registerSubtypeInterpreter(VanillaTypes.ITEM_STACK, Items.f_42690_, storedEnchantments);
    }

    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        SubtypeInterpreters subtypeInterpreters = registration instanceof ModIngredientRegistration modRegistration
            ? modRegistration.getSubtypeInterpreters() : new SubtypeInterpreters();
        IPlatformRegistry<Item> itemRegistry = Services.PLATFORM.getRegistry(Registries.f_256913_);
        List<ItemStack> stacks = new ArrayList<>();
        itemRegistry.getValues().forEach(item -> stacks.add(new ItemStack(item)));
        for (Enchantment enchantment : RegistryUtil.getRegistry(Registries.f_256762_)) {
            for (int level = 1; level <= enchantment.m_6586_(); level++) {
                ItemStack book = new ItemStack(Items.f_42690_);
                EnchantmentHelper.m_44865_(Map.of(enchantment, level), book);
                stacks.add(book);
            }
        }
        stacks.removeIf(ItemStack::m_41619_);
        // Only item stacks are registered in this stub; JEI also registers fluids and builds its
        // item list from the creative tabs.
        registration.register(VanillaTypes.ITEM_STACK, stacks, new ItemStackHelper(subtypeInterpreters, itemRegistry));
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // This stub registers three categories, and its crafting one places no slots; JEI
        // registers many more, such as furnace and brewing, and lays out a crafting grid.
        registration.addRecipeCategories(
            new VanillaRecipeCategory<Recipe<?>>(RecipeTypes.CRAFTING, "Crafting", (builder, recipe) -> {
            }),
            new VanillaRecipeCategory<IJeiAnvilRecipe>(RecipeTypes.ANVIL, "Anvil", (builder, recipe) -> {
                builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStacks(recipe.getLeftInputs());
                builder.addSlot(RecipeIngredientRole.INPUT, 50, 1).addItemStacks(recipe.getRightInputs());
                builder.addSlot(RecipeIngredientRole.OUTPUT, 108, 1).addItemStacks(recipe.getOutputs());
            }),
            new VanillaRecipeCategory<IJeiGrindstoneRecipe>(RecipeTypes.GRINDSTONE, "Grindstone", (builder, recipe) -> {
                builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStacks(recipe.getTopInputs());
                builder.addSlot(RecipeIngredientRole.INPUT, 1, 20).addItemStacks(recipe.getBottomInputs());
                builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 10).addItemStacks(recipe.getOutputs());
            })
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ErrorUtil.checkNotNull(level, "minecraft.level");
        // Crafting recipes go in unchecked here; JEI first drops those its crafting recipe
        // validator rejects.
        List<Recipe<?>> craftingRecipes = level.m_7465_().m_44051_().stream()
            .filter(recipe -> "minecraft:crafting".equals(String.valueOf(recipe.getType())))
            .toList();
        registration.addRecipes(RecipeTypes.CRAFTING, craftingRecipes);
        IIngredientManager ingredientManager = registration.getIngredientManager();
        registration.addRecipes(RecipeTypes.ANVIL,
            AnvilRecipeMaker.getAnvilRecipes(registration.getVanillaRecipeFactory(), ingredientManager, new AnvilMenu()));
        registration.addRecipes(RecipeTypes.GRINDSTONE,
            GrindstoneRecipeMaker.getGrindstoneRecipes(ingredientManager, Services.PLATFORM.getRecipeHelper()));
    }

    /** Adds the items of the joined world's registry that no plugin registered as ingredients. */
    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        IIngredientManager ingredientManager = registration.getIngredientManager();
        IIngredientHelper<ItemStack> helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
        Set<Object> known = ingredientManager.getAllIngredients(VanillaTypes.ITEM_STACK).stream()
            .map(stack -> helper.getUid(stack, UidContext.Ingredient))
            .collect(Collectors.toSet());
        List<ItemStack> missing = level.m_9598_().registryOrThrow(Registries.f_256913_).m_123024_()
            .map(ItemStack::new)
            .filter(stack -> !stack.m_41619_() && !known.contains(helper.getUid(stack, UidContext.Ingredient)))
            .toList();
        if (!missing.isEmpty()) {
            ingredientManager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, missing);
        }
    }
}
