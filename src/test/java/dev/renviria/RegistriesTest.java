/*
 * Loads JEI through TestJei and checks its registries. Four plugins registering at once must give
 * the same query answers as one plugin at a time. Hiding recipes or categories must show up in the
 * visible list, even when a category is hidden while another thread is sorting. Listener batches
 * must match runtime additions and removals. Other tests cover focus links built lazily, or at
 * registration when renviria.deferFocusLinks is false; wrappers shared for plain item stacks only
 * during the load; and a second recipe extension factory for one class being ignored.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.renviria.TestJei.Craft;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryExtension;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.recipes.ExtendableRecipeCategoryHelper;
import mezz.jei.library.recipes.RecipeManagerInternal;
import mezz.jei.library.recipes.collect.RecipeTypeData;
import mezz.jei.library.recipes.collect.RecipeTypeDataMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/** JEI's registries under concurrent registration, deferred focus links, shared plain items. */
@ExtendWith(InGame.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistriesTest {

    @Test
    @SuppressWarnings("unchecked")
    void concurrentRegistrationKeepsEveryRecipeAndIngredient() throws Exception {
        InGame.client();
        // Four plugins with async true; the empty runnable means nothing else runs during the
        // load.
        TestJei jei = TestJei.load(4, true, () -> { });
        Map<String, List<String>> answers = jei.answers();
        // Plugin n put its 40 own recipes into cat_n and its 150 shared ones into the single
        // SHARED category. Each recipe must then appear under its category, under each of its
        // inputs, and under its output.
        for (int n = 0; n < 4; n++) {
            for (Craft recipe : TestJei.own(n)) {
                assertFound(jei, answers, TestJei.type(n), recipe);
            }
            for (Craft recipe : TestJei.shared(n)) {
                assertFound(jei, answers, TestJei.SHARED, recipe);
            }
        }
        // Each plugin's registerAdvanced adds two gems in one call, so each plugin produces one
        // batch of 2. Because the sizes are equal, the assertion does not depend on plugin order.
        assertEquals(List.of(2, 2, 2, 2), jei.recorder.batches, "runtime additions reach the listeners once per batch");
        // Ingredients added at runtime are covered too, because answers() walks every item stack
        // the manager holds.
        assertTrue(answers.containsKey("INPUT " + jei.uid(TestJei.gem("rt3b"))));
        // Both maps have sorted keys and sorted lists, so only content is compared, not
        // registration order.
        assertEquals(TestJei.load(4, false, () -> { }).answers(), answers, "the same as one plugin at a time");

        RecipeType<Craft> cat2 = TestJei.type(2);
        List<String> all = jei.visibleCategories();
        // Hiding all 40 recipes of cat_2 leaves the category with nothing visible, so it drops out
        // of the list; with hidden recipes included, all 40 are still there.
        jei.recipes.hideRecipes(cat2, TestJei.own(2));
        assertFalse(jei.visibleCategories().contains("renviria_test:cat_2"));
        assertEquals(0, jei.recipes.getRecipes(cat2, List.of(), false).size());
        assertEquals(40, jei.recipes.getRecipes(cat2, List.of(), true).size());
        jei.recipes.unhideRecipes(cat2, TestJei.own(2));
        // Unhiding restores the exact earlier list, order included.
        assertEquals(all, jei.visibleCategories());
        jei.recipes.hideRecipeCategory(TestJei.type(3));
        assertFalse(jei.visibleCategories().contains("renviria_test:cat_3"));
        // hidden again while another thread sorts the visible list: that list is not cached over the change
        Field sortField = RecipeManagerInternal.class.getDeclaredField("recipeCategoryComparator");
        sortField.setAccessible(true);
        Comparator<IRecipeCategory<?>> sort = (Comparator<IRecipeCategory<?>>) sortField.get(jei.internal);
        CountDownLatch sorting = new CountDownLatch(1);
        CountDownLatch hidden = new CountDownLatch(1);
        // The wrapper is never put back. Later calls pass straight through it because both latches
        // are already open by then.
        sortField.set(jei.internal, (Comparator<IRecipeCategory<?>>) (a, b) -> {
            sorting.countDown();
            try {
                assertTrue(hidden.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return sort.compare(a, b);
        });
        jei.recipes.unhideRecipeCategory(TestJei.type(3));
        // Starts the build on another thread after cat_3 has been made visible again; the build
        // blocks in its first comparison.
        CompletableFuture<List<String>> building = CompletableFuture.supplyAsync(jei::visibleCategories);
        assertTrue(sorting.await(10, TimeUnit.SECONDS));
        jei.recipes.hideRecipeCategory(TestJei.type(3));
        hidden.countDown();
        // The in-flight build may return the list as it stood when it started, which still
        // includes cat_3.
        assertEquals(all, building.get(10, TimeUnit.SECONDS));
        // The next call must see the hide, so the list built before it cannot have been kept as
        // current.
        assertFalse(jei.visibleCategories().contains("renviria_test:cat_3"));
        jei.recipes.unhideRecipeCategory(TestJei.type(3));
        assertEquals(all, jei.visibleCategories());

        // Removing one ingredient reaches the listeners as a batch of -1, appended after the four
        // additions.
        jei.ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(TestJei.gem("rt0a")));
        assertEquals(List.of(2, 2, 2, 2, -1), jei.recorder.batches);
    }

    private static void assertFound(TestJei jei, Map<String, List<String>> answers, RecipeType<Craft> type, Craft recipe) {
        // Craft.toString returns the id, so this is the same string TestJei.found produces: the
        // uid's m_135815_ part, a space, then the recipe id.
        String entry = type.getUid().m_135815_() + " " + recipe.id();
        assertTrue(answers.get("category " + type.getUid()).contains(entry), entry);
        for (ItemStack input : recipe.inputs()) {
            assertTrue(answers.get("INPUT " + jei.uid(input)).contains(entry), entry + " by input");
        }
        assertTrue(answers.get("OUTPUT " + jei.uid(recipe.output())).contains(entry), entry + " by output");
    }

    /** First, so that JEI's first load in this JVM, which logs the notice once, is its own. */
    @Test
    @Order(1)
    void focusLinksAreBuiltOnTheFirstQueryUnlessTurnedOff() throws Exception {
        InGame.client();
        // Two plugins loaded with the default, deferred, focus links; data is cat_1's internal
        // record.
        TestJei deferred = TestJei.load(2, true, () -> { });
        RecipeTypeData<Craft> data = typeData(deferred.internal);
        for (Craft recipe : TestJei.own(1)) {
            assertNull(data.getFocusLinks(recipe), "no links stored at registration");
        }
        assertTrue(InGame.logged("JEI Async: focus links build on the first visibility query instead of at recipe registration"));
        Craft first = TestJei.own(1).get(0);
        // An OUTPUT focus on the first recipe's output is a visibility query, which is expected to
        // build that recipe's links.
        assertTrue(deferred.recipes.getRecipes(TestJei.type(1), deferred.focus(RecipeIngredientRole.OUTPUT, first.output()), false).contains(first));
        List<?> links = data.getFocusLinks(first);
        // Three matches the slots the category lays out for this recipe: two inputs and one
        // output.
        assertEquals(3, links.size());
        // A second read returns the identical list, so links are built once and then kept.
        assertSame(links, data.getFocusLinks(first), "built once and kept");
        Map<String, List<String>> answers = deferred.answers();

        // With the property set to false, links are stored at registration. The finally block
        // clears the property so later loads in this JVM defer again. Eager and deferred answers
        // must be equal.
        System.setProperty("renviria.deferFocusLinks", "false");
        try {
            TestJei eager = TestJei.load(2, true, () -> { });
            for (Craft recipe : TestJei.own(1)) {
                assertNotNull(typeData(eager.internal).getFocusLinks(recipe), "links stored at registration");
            }
            assertEquals(answers, eager.answers());
        } finally {
            System.clearProperty("renviria.deferFocusLinks");
        }
    }

    private static RecipeTypeData<Craft> typeData(RecipeManagerInternal recipes) throws Exception {
        // Reads the private map by reflection and always picks cat_1, the only type the focus test
        // inspects.
        Field field = RecipeManagerInternal.class.getDeclaredField("recipeTypeDataMap");
        field.setAccessible(true);
        return ((RecipeTypeDataMap) field.get(recipes)).get(TestJei.type(1));
    }

    @Test
    void plainItemsAreSharedWhileJeiLoads() throws Exception {
        InGame.client();
        // tag is the compound of a gem stack given kind x. It is attached to ore stacks below, so
        // it is a compound object the caller owns.
        CompoundTag tag = TestJei.gem("x").m_41783_();
        AtomicReference<List<Object>> seen = new AtomicReference<>();
        // The runnable runs inside the load, before JeiLoadProgress.finish, which is the only time
        // plain stacks are shared.
        TestJei.load(2, true, () -> {
            ItemStack tagged = TestJei.ore(0);
            tagged.m_41751_(tag);
            ItemStack counted = new ItemStack(TestJei.ORES.get(0), 2, null);
            counted.m_41751_(tag);
            ItemStack emptyTag = TestJei.ore(0);
            emptyTag.m_41751_(new CompoundTag());
            // Six wrappers: two fresh ore(0) stacks, one built from the item itself, one with an
            // empty compound, one with tag, and one with tag and a count of 2. The first four are
            // plain and must be one instance.
            seen.set(List.of(TypedItemStack.create(TestJei.ore(0)), TypedItemStack.create(TestJei.ore(0)),
                TypedItemStack.create(TestJei.ORES.get(0)), TypedItemStack.create(emptyTag),
                TypedItemStack.create(tagged), TypedItemStack.create(counted)));
        });
        List<Object> typed = seen.get();
        assertSame(typed.get(0), typed.get(1));
        assertSame(typed.get(0), typed.get(2));
        assertSame(typed.get(0), typed.get(3), "an empty tag is plain");
        assertNotSame(typed.get(0), typed.get(4));
        assertNotSame(typed.get(0), typed.get(5), "a count of two is not plain");
        // Each tagged wrapper holds the very compound that was passed in.
        assertSame(tag, field(typed.get(4), "tag"), "the wrapper keeps the caller's compound");
        assertSame(tag, field(typed.get(5), "tag"));
        assertTrue(MixinApplied.isApplied("collect.RecipeMapMixin"), "an item without subtypes was its own recipe uid");

        // With a null owner, field reads the static PLAIN map; it must be empty once the load is
        // over.
        assertTrue(((Map<?, ?>) field(null, "PLAIN")).isEmpty(), "cleared after loading");
        // After loading, two plain stacks give two separate wrappers.
        assertNotSame(TypedItemStack.create(TestJei.ore(0)), TypedItemStack.create(TestJei.ore(0)));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones; a
        // null owner selects the static field on TypedIngredientIntern.
        Field field = (owner == null ? TypedIngredientIntern.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void aSecondRecipeExtensionForTheSameClassIsKeptOut() throws Exception {
        InGame.client();
        IRecipeCategoryExtension<Craft> first = new IRecipeCategoryExtension<>() { };
        ExtendableRecipeCategoryHelper<Object, IRecipeCategoryExtension<Craft>> helper = new ExtendableRecipeCategoryHelper<>(Object.class);
        // Both factories target Craft.class. The second is logged and dropped, so the lookup for
        // any Craft still returns first.
        helper.addRecipeExtensionFactory(Craft.class, null, recipe -> first);
        helper.addRecipeExtensionFactory(Craft.class, null, recipe -> new IRecipeCategoryExtension<>() { });
        assertTrue(InGame.logged("JEI Async: kept the existing recipe extension for " + Craft.class.getName()));
        assertSame(first, helper.getOptionalRecipeExtension(TestJei.own(0).get(0)).orElseThrow());
    }
}
