/*
 * Checks that the anvil and grindstone recipe makers build their results from a plain stack list
 * without a live anvil menu, and that AnvilResult.combine merges two stacks by fixed rules. Both
 * tests first call register(), which sets up the client and adds test items and enchantments under
 * one namespace only once. The makers read their stacks from a proxy ingredient manager, so the
 * recipes come from exactly the six stacks given. The recipe test also reads AnvilResult's private
 * thread-local store and AnvilEnchantCache to confirm that each scan clears its caches, and it
 * checks the log lines that InGame captured.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.forge.platform.RecipeHelper;
import mezz.jei.library.plugins.vanilla.VanillaRecipeFactory;
import mezz.jei.library.plugins.vanilla.anvil.AnvilRecipeMaker;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Anvil and grindstone recipes without the menus, and the anvil combine rules. */
@ExtendWith(InGame.class)
class AnvilRecipesTest {
    /**
     * Every test registration uses this namespace, and the grindstone check keeps only recipe uids
     * that contain it, so recipes for enchantments already in the registries are not counted.
     */
    private static final String NS = "renviria_test";
    /**
     * Set once by register() and shared by both tests; while sword is still null, register() knows
     * the registrations have not run yet.
     */
    private static Item sword;
    private static Item shears;
    private static Item ingot;
    private static Enchantment sharp;
    private static Enchantment smite;
    private static Enchantment edge;
    /**
     * Set by edge's override whenever AnvilEnchantCache.active() is true during a call, which
     * proves the recipe scan asked edge about a stack while the cache was open. It is static and
     * never cleared, so it records any such call made since the class loaded.
     */
    private static boolean scanCacheSeen;

    /**
     * Synchronized together with the null check on sword, so the entries are registered only once
     * even if tests call this at the same time; a second caller returns as soon as the client is
     * ready.
     */
    private static synchronized void register() throws Exception {
        // Runs before the early return, so every caller gets the client set up, not only the first
        // one.
        InGame.client();
        if (sword != null) {
            return;
        }
        ingot = register(BuiltInRegistries.f_257033_, "ingot", new Item(new Item.Properties()));
        // Durability 100. The override accepts the second stack only when it is the ingot, which
        // produces the sword + ingot recipe checked at anvil.get(1).
        sword = register(BuiltInRegistries.f_257033_, "sword", new Item(new Item.Properties().durability(100)) {
            @Override
            public boolean m_6832_(ItemStack stack, ItemStack repair) {
                return repair.m_150930_(ingot);
            }
        });
        shears = register(BuiltInRegistries.f_257033_, "shears", new Item(new Item.Properties().durability(40)));
        // The grindstone part expects levels 1 to 5 for sharp and smite, which matches the 5
        // passed here, and combine never raises sharp past 5.
        sharp = register(BuiltInRegistries.ENCHANTMENT, "sharp", new Enchantment(EnchantmentCategory.BREAKABLE, 5, false));
        // The override refuses sharp, so the two enchantments are never kept together: the sharp 2
        // + smite 2 book gives only sharp 2 on the sword, and a smite book on a sharp sword yields
        // nothing.
        smite = register(BuiltInRegistries.ENCHANTMENT, "smite", new Enchantment(EnchantmentCategory.BREAKABLE, 5, false) {
            @Override
            protected boolean m_5975_(Enchantment other) {
                return super.m_5975_(other) && other != sharp;
            }
        });
        // Built with 12, yet the grindstone part expects only ten uids for edge. The override
        // accepts only the sword, so edge books never show up in the shears recipes.
        edge = register(BuiltInRegistries.ENCHANTMENT, "edge", new Enchantment(EnchantmentCategory.BREAKABLE, 12, false) {
            @Override
            public boolean m_6081_(ItemStack stack) {
                scanCacheSeen |= AnvilEnchantCache.active();
                return stack.m_150930_(sword);
            }
        });
        // It is not held in a field. The expected grindstone uid list has no "curse" entries, so
        // no disenchant recipe may appear for it.
        register(BuiltInRegistries.ENCHANTMENT, "curse", new Enchantment(EnchantmentCategory.VANISHABLE, 1, true));
        // Points JEI's RegistryUtil at the built-in registries, which now hold the test entries
        // the makers look up.
        RegistryUtil.setRegistryAccess(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    /**
     * Returns the value it registered, so the caller can assign the registered object in the same
     * statement.
     */
    private static <T> T register(Registry<? super T> registry, String name, T value) {
        Registry.register(registry, new ResourceLocation(NS, name), value);
        return value;
    }

    /** The stack with these enchantments (pairs of enchantment and level) in this order. */
    private static ItemStack enchanted(ItemStack stack, Object... pairs) {
        // A LinkedHashMap keeps the enchantments in argument order. Arguments come in pairs; an
        // odd count fails with an index error on the last read.
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((Enchantment) pairs[i], (Integer) pairs[i + 1]);
        }
        EnchantmentHelper.m_44865_(map, stack);
        return stack;
    }

    private static ItemStack book(Object... pairs) {
        return enchanted(new ItemStack(Items.f_42690_), pairs);
    }

    /**
     * Every method of the proxy returns this same list, whatever its name or arguments, so the
     * makers see exactly these stacks.
     */
    private static IIngredientManager ingredients(List<ItemStack> stacks) {
        return (IIngredientManager) Proxy.newProxyInstance(IIngredientManager.class.getClassLoader(),
                new Class<?>[] {IIngredientManager.class}, (proxy, method, args) -> stacks);
    }

    /**
     * Turns each stack into its enchantment map, so outputs can be compared with Map.of literals
     * regardless of any other tag data.
     */
    private static List<Map<Enchantment, Integer>> enchantments(List<ItemStack> stacks) {
        return stacks.stream().map(EnchantmentHelper::m_44831_).toList();
    }

    @Test
    void makersBuildAnvilAndGrindstoneRecipesWithoutTheMenus() throws Exception {
        register();
        IIngredientManager manager = ingredients(List.of(new ItemStack(sword), new ItemStack(shears), new ItemStack(ingot),
                book(sharp, 3), book(sharp, 2, smite, 2), book(edge, 1)));
        // Five recipes come from the six stacks. Index 0 holds the sword's book recipes and index
        // 3 the shears' book recipes; index 1 is sword + ingot; indices 2 and 4 combine two of the
        // same item for the sword and the shears.
        List<IJeiAnvilRecipe> anvil = AnvilRecipeMaker.getAnvilRecipes(new VanillaRecipeFactory(), manager, new AnvilMenu());
        assertEquals(5, anvil.size());
        IJeiAnvilRecipe swordBooks = anvil.get(0);
        IJeiAnvilRecipe shearsBooks = anvil.get(3);
        // plain inputs; sharp + smite leaves smite out; plain inputs share one output compound per book
        assertNull(swordBooks.getLeftInputs().get(0).m_41783_());
        // One output per book: sharp 3, then sharp 2 with smite left out, then edge 1, which only
        // the sword accepts.
        assertEquals(List.of(Map.of(sharp, 3), Map.of(sharp, 2), Map.of(edge, 1)), enchantments(swordBooks.getOutputs()));
        assertEquals(List.of(Map.of(sharp, 3), Map.of(sharp, 2)), enchantments(shearsBooks.getOutputs()));
        assertEquals(1, swordBooks.getOutputs().get(0).m_41610_());
        assertTrue(shearsBooks.getOutputs().get(0).m_150930_(shears));
        CompoundTag sharedTag = swordBooks.getOutputs().get(0).m_41783_();
        // assertSame checks object identity, so the sword and the shears share one compound for
        // the same book.
        assertSame(sharedTag, shearsBooks.getOutputs().get(0).m_41783_());
        // repairs at 75% damage: sword + ingot mends a quarter; twins add both durabilities and 12% of the maximum
        assertTrue(anvil.get(1).getRightInputs().get(0).m_150930_(ingot));
        // Worked numbers: the sword has durability 100 and value 75; the ingot brings it to 50, a
        // change of 25. For two swords, 25 + 25 left plus 12 gives 62, so 100 − 62 = 38. For the
        // shears (durability 40, value 30), 10 + 10 plus 12% of 40 = 4.8, cut to 4, gives 24, so
        // 40 − 24 = 16.
        assertEquals(List.of(75, 50, 75, 38, 30, 16), List.of(anvil.get(1).getLeftInputs().get(0).m_41773_(),
                anvil.get(1).getOutputs().get(0).m_41773_(), anvil.get(2).getLeftInputs().get(0).m_41773_(),
                anvil.get(2).getOutputs().get(0).m_41773_(), anvil.get(4).getLeftInputs().get(0).m_41773_(),
                anvil.get(4).getOutputs().get(0).m_41773_()));

        // each scan shares its own compounds and leaves its caches empty
        List<IJeiAnvilRecipe> again = AnvilRecipeMaker.getAnvilRecipes(new VanillaRecipeFactory(), manager, new AnvilMenu());
        // A second scan yields a different compound, so the sharing lasts only within one scan.
        assertNotSame(sharedTag, again.get(0).getOutputs().get(0).m_41783_());
        // CAPS_STORE is private, so reflection reads it; get() returns only this thread's map,
        // which the scan ran on.
        Field caps = AnvilResult.class.getDeclaredField("CAPS_STORE");
        caps.setAccessible(true);
        assertTrue(((ThreadLocal<Map<?, ?>>) caps.get(null)).get().isEmpty());
        // Both checks together show that the scan opened the cache and closed it again before
        // returning.
        assertTrue(scanCacheSeen);
        assertFalse(AnvilEnchantCache.active());

        List<String> uids = new ArrayList<>();
        List<IJeiGrindstoneRecipe> mine = new ArrayList<>();
        for (IJeiGrindstoneRecipe recipe : GrindstoneRecipeMaker.getGrindstoneRecipes(manager, new RecipeHelper())) {
            // The real registries also produce disenchant recipes, so only uids containing the
            // test namespace are kept.
            if (recipe.getUid().m_135815_().startsWith("grindstone.disenchantment." + NS)) {
                uids.add(recipe.getUid().m_135827_() + ":" + recipe.getUid().m_135815_());
                mine.add(recipe);
            }
        }
        List<String> expected = new ArrayList<>();
        for (String name : List.of("sharp", "smite", "edge")) {
            // Edge was built with 12 but yields ten uids; the order is sharp 1 to 5, then smite,
            // then edge.
            for (int level = 1; level <= (name.equals("edge") ? 10 : 5); level++) {
                expected.add("minecraft:grindstone.disenchantment." + NS + "." + name + "." + level);
            }
        }
        assertEquals(expected, uids);
        // Index 1 in that order is sharp level 2.
        IJeiGrindstoneRecipe sharp2 = mine.get(1);
        List<ItemStack> top = sharp2.getTopInputs();
        assertEquals(Map.of(sharp, 2), EnchantmentHelper.m_44831_(top.get(0)));
        // Compared with ==, so every top input shares a single compound object.
        assertTrue(top.stream().allMatch(stack -> stack.m_41783_() == top.get(0).m_41783_()));
        assertTrue(sharp2.getBottomInputs().stream().allMatch(ItemStack::m_41619_));
        List<Item> outputs = sharp2.getOutputs().stream().map(ItemStack::m_41720_).toList();
        // The first output carries no tag at all; the log line below describes this as one plain
        // result per level.
        assertTrue(outputs.containsAll(List.of(sword, shears)) && sharp2.getOutputs().get(0).m_41783_() == null);
        // Index 10 is edge level 1, and only the sword fits it.
        assertEquals(List.of(sword), mine.get(10).getOutputs().stream().map(ItemStack::m_41720_).toList());
        assertFalse(AnvilEnchantCache.active());

        // These messages appear only when the matching hooks ran, so they confirm the hooks were
        // applied.
        assertTrue(InGame.logged("JEI Async: anvil book and repair results are built without the anvil menu"));
        assertTrue(InGame.logged("JEI Async: reusing enchant categories for each tool during anvil and grindstone recipes"));
        assertTrue(InGame.logged("JEI Async: grindstone disenchant recipes reuse enchant categories and one plain result per level"));
    }

    @Test
    void combineMergesLevelsDropsMisfitsAndRaisesTheRepairCost() throws Exception {
        register();
        // The sword starts at sharp 3 with m_41742_ set to 3, and it also carries an extra tag
        // entry to show that other data survives the combine.
        ItemStack tool = enchanted(new ItemStack(sword), sharp, 3);
        tool.m_41742_(3);
        tool.m_41784_().putString("owner", "alex");
        ItemStack book = book(sharp, 3, smite, 4, edge, 2);
        book.m_41742_(1);
        // Sharp 3 + sharp 3 becomes 4, smite is dropped because it conflicts with sharp, and edge
        // 2 is added. The value 7 equals max(3, 1) × 2 + 1.
        ItemStack out = AnvilResult.combine(tool, book);
        assertEquals(Map.of(sharp, 4, edge, 2), EnchantmentHelper.m_44831_(out));
        assertEquals(7, out.m_41610_());
        // assertSame shows the output holds the very same tag element object as the input.
        assertSame(tool.m_41783_().m_128423_("owner"), out.m_41783_().m_128423_("owner"));
        // The input tool is left untouched, so combine works on a copy.
        assertEquals(Map.of(sharp, 3), EnchantmentHelper.m_44831_(tool));

        ItemStack sharp5 = enchanted(new ItemStack(sword), sharp, 5);
        // Two equal levels already at 5 stay at 5 rather than rising.
        assertEquals(Map.of(sharp, 5), EnchantmentHelper.m_44831_(AnvilResult.combine(sharp5, book(sharp, 5))));
        // With unequal levels, the higher one wins: 2 and 4 give 4, with no increase.
        assertEquals(Map.of(sharp, 4), EnchantmentHelper.m_44831_(AnvilResult.combine(enchanted(new ItemStack(sword), sharp, 2), book(sharp, 4))));

        // nothing applies: an incompatible book, an enchantment that does not fit the shears (enchanted or not), an empty
        // book, nothing to repair, a plain item, an empty stack
        ItemStack fresh = new ItemStack(sword);
        ItemStack shearsSharp = enchanted(new ItemStack(shears), sharp, 1);
        // Each pair must give a stack for which m_41619_ holds; the message prints the pair that
        // failed.
        for (ItemStack[] pair : new ItemStack[][] {{sharp5, book(smite, 1)}, {shearsSharp, book(edge, 1)}, {new ItemStack(shears), book(edge, 1)},
                {fresh, book()}, {fresh, new ItemStack(ingot)},
                {fresh, new ItemStack(sword)}, {new ItemStack(ingot), new ItemStack(ingot)}, {ItemStack.f_41583_, book(sharp, 1)}}) {
            assertTrue(AnvilResult.combine(pair[0], pair[1]).m_41619_(), pair[0] + " + " + pair[1]);
        }
    }
}
