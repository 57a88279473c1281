// Stand-in for JEI's AnvilRecipeMaker: builds the anvil recipes (enchanted books applied to items, material and twin repairs).
package mezz.jei.library.plugins.vanilla.anvil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class AnvilRecipeMaker {
    private final IVanillaRecipeFactory vanillaRecipeFactory;
    private final IIngredientManager ingredientManager;

    private AnvilRecipeMaker(IVanillaRecipeFactory vanillaRecipeFactory, IIngredientManager ingredientManager) {
        this.vanillaRecipeFactory = vanillaRecipeFactory;
        this.ingredientManager = ingredientManager;
    }

    public static List<IJeiAnvilRecipe> getAnvilRecipes(IVanillaRecipeFactory vanillaRecipeFactory, IIngredientManager ingredientManager, AnvilMenu anvilMenu) {
        AnvilRecipeMaker maker = new AnvilRecipeMaker(vanillaRecipeFactory, ingredientManager);
        return maker.getAnvilRecipes();
    }

    /** Per item of the ingredient list: its enchanted book recipes, then its material and twin repairs. */
    public List<IJeiAnvilRecipe> getAnvilRecipes() {
        List<ItemStack> stacks = List.copyOf(ingredientManager.getAllIngredients(VanillaTypes.ITEM_STACK));
        // Enchanted books here come only from the ingredient list, so an item gets book recipes
        // only for books already listed there. JEI's AnvilRecipeMaker builds the books itself, one
        // per enchantment and level.
        List<ItemStack> enchantedBooks = stacks.stream().filter(stack -> stack.m_150930_(Items.f_42690_)).toList();
        List<IJeiAnvilRecipe> recipes = new ArrayList<>();
        Set<Item> seen = new HashSet<>();
        for (ItemStack stack : stacks) {
            if (!seen.add(stack.m_41720_())) {
                continue;
            }
            ItemStack input = new ItemStack(stack.m_41720_());
            if (input.m_41792_()) {
                List<ItemStack> books = enchantedBooks.stream().filter(book -> canApply(input, book)).toList();
                List<ItemStack> outputs = getEnchantedIngredients(input, books);
                if (!books.isEmpty() && outputs.size() == books.size()) {
                    recipes.add(vanillaRecipeFactory.createAnvilRecipe(input, books, outputs));
                }
            }
            if (input.m_41763_()) {
                ItemStack damaged = input.m_41777_();
                damaged.m_41721_(damaged.m_41776_() * 3 / 4);
                for (ItemStack material : stacks) {
                    // Material repairs here test every listed stack against each damageable item,
                    // so any item with a valid repair material gets a repair recipe. JEI's
                    // AnvilRecipeMaker repairs only a fixed list of vanilla items, each with its
                    // set material.
                    if (input.m_41720_().m_6832_(input, material)) {
                        addRepair(recipes, damaged, material);
                    }
                }
                addRepair(recipes, damaged, damaged.m_41777_());
            }
        }
        return recipes;
    }

    private void addRepair(List<IJeiAnvilRecipe> recipes, ItemStack damaged, ItemStack right) {
        ItemStack repaired = getAnvilOutput(damaged, right);
        if (!repaired.m_41619_()) {
            recipes.add(vanillaRecipeFactory.createAnvilRecipe(damaged, List.of(right), List.of(repaired)));
        }
    }

    private static boolean canApply(ItemStack input, ItemStack book) {
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(book);
        return !enchantments.isEmpty() && enchantments.keySet().stream().allMatch(enchantment -> enchantment.m_6081_(input));
    }

    private List<ItemStack> getEnchantedIngredients(ItemStack input, List<ItemStack> enchantedBooks) {
        List<ItemStack> outputs = new ArrayList<>(enchantedBooks.size());
        for (ItemStack book : enchantedBooks) {
            ItemStack output = getAnvilOutput(input, book);
            if (!output.m_41619_()) {
                outputs.add(output);
            }
        }
        return outputs;
    }

    private ItemStack getAnvilOutput(ItemStack left, ItemStack right) {
        ItemStack output = left.m_41777_();
        Map<Enchantment, Integer> added = EnchantmentHelper.m_44831_(right);
        if (!added.isEmpty()) {
            Map<Enchantment, Integer> enchantments = new LinkedHashMap<>(EnchantmentHelper.m_44831_(left));
            added.forEach((enchantment, level) -> enchantments.merge(enchantment, level, Math::max));
            EnchantmentHelper.m_44865_(enchantments, output);
        } else if (left.m_41763_() && left.m_41720_().m_6832_(left, right)) {
            output.m_41721_(left.m_41773_() - left.m_41776_() / 4);
        } else if (left.m_41763_() && left.m_150930_(right.m_41720_())) {
            int max = left.m_41776_();
            int durability = (max - left.m_41773_()) + (max - right.m_41773_()) + max * 12 / 100;
            output.m_41721_(Math.max(0, max - durability));
        } else {
            return ItemStack.f_41583_;
        }
        output.m_41742_(AnvilMenu.m_39025_(Math.max(left.m_41610_(), right.m_41610_())));
        return output;
    }
}
