/*
 * Checks how JEI's collections and registries behave under the mod when used from several threads:
 * Table, the multimaps, IngredientUidIndex, RegisteredIngredientIndex, hidden recipes and
 * visibility notices, RegistryUtil's registry cache, and SubtypeInterpreters. Most tests run work
 * on four threads through concurrently() and then compare exact totals, so a lost update shows up
 * as a wrong count. The private methods of IngredientUidIndex are reached through method handles
 * from IngredientUidIndexCalls; call() passes their failures on through rethrow. Snapshot tests
 * change the structure after reading from it, to show that what was handed out earlier did not
 * change.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.collect.ListMultiMap;
import mezz.jei.common.collect.SetMultiMap;
import mezz.jei.common.collect.Table;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.forge.platform.RegistryWrapper;
import mezz.jei.library.ingredients.RegisteredIngredientIndex;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;
import mezz.jei.library.recipes.collect.IngredientUidIndex;
import mezz.jei.library.recipes.collect.MatchBuckets;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules JEI's registries rest on under the mod: locking, snapshots, batching, cache resets and checks. */
@ExtendWith(InGame.class)
class CollectRulesTest {

    /** Runs {@code work} on four threads at once. */
    private static void concurrently(IntConsumer work) {
        // Each of the four tasks gets its thread index 0 to 3.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // toList() makes the stream submit all four tasks before the first join. Joining
            // inside one lazy pipeline would wait for each task before the next was submitted, so
            // the threads would run one after another. Any failed task makes its join throw.
            IntStream.range(0, 4).mapToObj(t -> CompletableFuture.runAsync(() -> work.accept(t), pool)).toList().forEach(CompletableFuture::join);
        } finally {
            // In a finally block, so the pool threads end even when a join throws.
            pool.shutdown();
        }
    }

    private static Object call(MethodHandle handle, Object... args) {
        try {
            // invokeWithArguments throws Throwable. rethrow passes it on, and the broken-supplier
            // check below needs the very same exception object to come out.
            return handle.invokeWithArguments(args);
        } catch (Throwable t) {
            IngredientUidIndexCalls.rethrow(t);
            return null;
        }
    }

    @Test
    void tablesAndMultiMapsStayWholeAndHandOutSnapshots() throws Exception {
        InGame.client();
        Table<Integer, Integer, String> table = Table.hashBasedTable();
        // 4 threads × 4000 calls on the same cells: the column is i, so there are 4000 distinct
        // cells spread over 40 rows, and computeIfAbsent must keep just one value for each.
        concurrently(t -> IntStream.range(0, 4000).forEach(i -> table.computeIfAbsent(i % 40, i, () -> "v" + t)));
        // The snapshot is taken before the put, so it must keep 4000 cells while the live table
        // gains (99, 1).
        var snapshot = table.toImmutable();
        table.put(99, 1, "x");
        assertEquals(4000, snapshot.size());
        assertTrue(table.contains(99, 1));
        table.clear();
        assertFalse(table.contains(99, 1));

        SetMultiMap<Integer, Integer> sets = new SetMultiMap<>();
        ListMultiMap<Integer, Integer> lists = new ListMultiMap<>();
        // Each thread adds 50000 values that no other thread adds, split evenly between keys 0 and
        // 1: 200000 in total and 100000 under each key.
        concurrently(t -> IntStream.range(0, 50000).forEach(i -> {
            sets.put(i % 2, t * 50000 + i);
            lists.put(i % 2, t * 50000 + i);
        }));
        assertEquals(200000, sets.allValues().size());
        assertEquals(200000, lists.toImmutable().size());
        // These three are read before the puts below; the asserts show they are copies that the
        // later puts do not reach.
        Set<Integer> bucket = sets.get(0);
        List<Integer> list = lists.get(0);
        Set<Integer> keys = sets.keySet();
        sets.put(0, -1);
        lists.put(0, -1);
        sets.put(42, 1);
        assertEquals(100000, bucket.size(), "a copy, not a view");
        assertEquals(100000, list.size());
        assertFalse(keys.contains(42));
    }

    @Test
    @SuppressWarnings("unchecked")
    void uidIndexLocksAndRunsTheOriginalBodyWhenReentered() throws Exception {
        InGame.client();
        // Thirty uids, u0 to u29, take 8000 concurrent adds into lists returned by computeExact,
        // so those lists must cope with adds from several threads.
        IngredientUidIndex index = new IngredientUidIndex();
        Object type = VanillaTypes.ITEM_STACK;
        Supplier<Object> newList = ArrayList::new;
        concurrently(t -> IntStream.range(0, 2000).forEach(i ->
            ((List<Object>) call(IngredientUidIndexCalls.computeExact(), index, type, "u" + i % 30, newList)).add(i)));
        List<Object> exact = (List<Object>) call(IngredientUidIndexCalls.computeExact(), index, type, "u0", newList);
        // The supplier makes a plain ArrayList, but a different class comes back, so the created
        // list is wrapped.
        assertNotEquals(ArrayList.class, exact.getClass(), "a created list is guarded");
        Supplier<Object> newSet = ObjectOpenHashSet::new;
        assertFalse(call(IngredientUidIndexCalls.computeGrouping(), index, type, "u0", newSet) instanceof ObjectOpenHashSet);
        // the pair lookup calls the single one inside the lock, where the original body runs
        assertEquals(4 * 67, ((MatchBuckets) call(IngredientUidIndexCalls.getPair(), index, type, "u0", "u0")).recipes().size());
        IllegalStateException failure = new IllegalStateException();
        // The supplier throws; the same exception object must reach the caller unchanged.
        Supplier<Object> broken = () -> { throw failure; };
        assertSame(failure, assertThrows(IllegalStateException.class, () -> call(IngredientUidIndexCalls.computeExact(), index, type, "bad", broken)));

        // forEach holds the lock: another thread waits for it, the same thread re-enters
        List<Object> seen = new ArrayList<>();
        // Finished by the second thread only once it can take the lock, which happens after
        // forEach returns.
        CompletableFuture<Object> other = new CompletableFuture<>();
        call(IngredientUidIndexCalls.forEach(), index, (IngredientUidIndex.EntryConsumer) (ingredientType, uid, buckets) -> {
            if (seen.isEmpty()) {
                // Only on the first entry: a second thread calls getOne; the 200 ms wait below
                // must time out because forEach still holds the lock.
                CompletableFuture.runAsync(() -> other.complete(call(IngredientUidIndexCalls.getOne(), index, type, "u1")));
                assertThrows(Exception.class, () -> other.get(200, TimeUnit.MILLISECONDS), "another thread waits");
            }
            // The same thread calls getOne while inside forEach, so the lock must let its holder
            // enter again.
            seen.add(call(IngredientUidIndexCalls.getOne(), index, ingredientType, uid));
        });
        assertEquals(31, seen.size(), "the 30 buckets and the failed one's empty entry");
        // The blocked lookup finishes after forEach releases the lock and returns a MatchBuckets.
        assertTrue(other.get(10, TimeUnit.SECONDS) instanceof MatchBuckets);
    }

    @Test
    void registeredIngredientIndexAddsReplacesAndRegroups() throws Exception {
        // The override below takes uids from the "kind" tag alone, so stacks of different items
        // can share a uid.
        TestJei.items();
        // uids by the "kind" tag alone, groups by item
        RegisteredIngredientIndex<ItemStack> index = new RegisteredIngredientIndex<>(new ItemStackHelper(new SubtypeInterpreters(), new RegistryWrapper<>(BuiltInRegistries.f_257033_)) {
            @Override
            public String getUniqueId(ItemStack stack, UidContext context) {
                return stack.m_41783_().getString("kind");
            }
        });
        // The third stack repeats uid "x" with a count of 2 and replaces the first; the fourth
        // takes uid "y" on ore 0, so "y" moves out of the gem group.
        for (ItemStack stack : List.of(TestJei.gem("x"), TestJei.gem("y"), TestJei.kind(new ItemStack(TestJei.gem, 2), "x"), TestJei.kind(TestJei.ore(0), "y"))) {
            index.add(TypedItemStack.create(stack));
        }
        assertEquals(List.of(2), counts(index.getIngredientsByGroupingUid(TestJei.gem)), "replaced in place, then moved to its new group");
        assertEquals(1, index.getIngredientsByGroupingUid(TestJei.ORES.get(0)).size());
        // Removal goes by uid: the ore(5) stack with kind "y" empties ore 0's group.
        index.remove(TypedItemStack.create(TestJei.kind(TestJei.ore(5), "y")));
        assertEquals(List.of(), index.getIngredientsByGroupingUid(TestJei.ORES.get(0)));
        assertEquals(List.of(2), counts(index.getByUid("x").stream().toList()));

        // 4 threads × 10000 new uids; 40000 plus the remaining "x" gives 40001. Ore 3 gets every i
        // with i % 5 == 3, which is 2000 per thread, so 8000.
        concurrently(t -> IntStream.range(0, 10000).forEach(i -> index.add(TypedItemStack.create(TestJei.kind(TestJei.ore(i % 5), t + "_" + i)))));
        assertEquals(40001, index.getAllIngredients().size());
        assertEquals(8000, index.getIngredientsByGroupingUid(TestJei.ORES.get(3)).size());
    }

    private static List<Integer> counts(Collection<ITypedIngredient<ItemStack>> group) {
        return group.stream().map(typed -> typed.getIngredient().m_41613_()).toList();
    }

    @Test
    void hiddenRecipesAndVisibilityNoticesBatchByContext() throws Exception {
        InGame.client();
        TestJei jei = TestJei.load(2, true, () -> { });
        // t % 2 picks shared list 0 or 1, and t / 2 × 75 picks offset 0 or 75. The four threads
        // together hide items 0 to 149 of both lists, and every one of them must be hidden.
        concurrently(t -> jei.recipes.hideRecipes(TestJei.SHARED, TestJei.shared(t % 2).subList(t / 2 * 75, t / 2 * 75 + 75)));
        assertEquals(0, jei.recipes.getRecipes(TestJei.SHARED, List.of(), false).size());
        assertFalse(jei.visibleCategories().contains("renviria_test:shared"));

        List<String> notices = jei.recorder.notices;
        List<ItemStack> removed = List.of(TestJei.ore(1), TestJei.ore(3), TestJei.gem("cat_0"));
        // The first notice comes from this call: two ingredients, the Ingredient context, and
        // false.
        jei.blacklist.onIngredientsVisibilityChanged(List.of(jei.typed(TestJei.ore(1)), jei.typed(TestJei.ore(2))), List.of(UidContext.Ingredient), false);
        jei.ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, removed);
        // The same removal is repeated; since only one notice follows after the first three, a
        // repeated removal of already removed stacks produces none.
        jei.ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, removed);
        assertEquals(List.of("renviria_test:cat_1"), jei.visibleCategories(), "a category whose catalysts are all hidden is hidden");
        // Adding the catalyst back makes cat_0 visible again and gives the single "true" notice.
        jei.ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(TestJei.gem("cat_0")));
        assertEquals(List.of("renviria_test:cat_0", "renviria_test:cat_1"), jei.visibleCategories().stream().sorted().toList());
        assertEquals("2 [Ingredient] false", notices.get(0));
        // The two notices from the first removal may come in either order, so they are compared as
        // a set.
        assertEquals(Set.of("1 [Recipe] false", "2 [Ingredient, Recipe] false"), Set.copyOf(notices.subList(1, 3)));
        assertEquals(List.of("1 [Ingredient, Recipe] true"), notices.subList(3, notices.size()), "one notice per batch and context set");
    }

    @Test
    void registryCacheFollowsTheRegistryAccess() throws Exception {
        InGame.client();
        // Starting from the built-in registries makes the cached lookup return the built-in item
        // registry.
        RegistryUtil.setRegistryAccess(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        assertSame(BuiltInRegistries.f_257033_, RegistryUtil.getRegistry(Registries.f_256913_));
        MappedRegistry<Registry<?>> other = new MappedRegistry<>(BuiltInRegistries.REGISTRY.key());
        MappedRegistry<?> items = new MappedRegistry<>(Registries.f_256913_);
        other.register(Registries.f_256913_.m_135782_(), items);
        // A new access that holds a different item registry must replace the cached answer.
        RegistryUtil.setRegistryAccess(RegistryAccess.fromRegistryOfRegistries(other));
        assertSame(items, RegistryUtil.getRegistry(Registries.f_256913_), "the cache was reset");
        // With a null access, the getter throws instead of handing back a stale registry.
        RegistryUtil.setRegistryAccess(null);
        assertThrows(IllegalStateException.class, RegistryUtil::getRegistryAccess, "no level, no access");
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void subtypeInterpretersCheckTheBaseAndKeepTheFirst() throws Exception {
        TestJei.items();
        SubtypeInterpreters interpreters = new SubtypeInterpreters();
        IIngredientSubtypeInterpreter<ItemStack> first = (stack, context) -> "first";
        // The raw cast lets a String be passed as the base; it is rejected with an
        // IllegalArgumentException.
        Exception wrong = assertThrows(IllegalArgumentException.class, () -> interpreters.addInterpreter((mezz.jei.api.ingredients.IIngredientTypeWithSubtypes) VanillaTypes.ITEM_STACK, "no item", first));
        assertTrue(wrong.getMessage().startsWith("base must be instance of"));
        assertTrue(interpreters.addInterpreter(VanillaTypes.ITEM_STACK, TestJei.gem, first));
        // A second interpreter for the same item returns false and is not stored, so "first" still
        // answers.
        assertFalse(interpreters.addInterpreter(VanillaTypes.ITEM_STACK, TestJei.gem, (IIngredientSubtypeInterpreter<ItemStack>) (stack, context) -> "second"));
        assertEquals("first", interpreters.get(VanillaTypes.ITEM_STACK, TestJei.gem("x")).orElseThrow().getLegacyStringSubtypeInfo(TestJei.gem("x"), UidContext.Ingredient));
        assertFalse(interpreters.contains(VanillaTypes.ITEM_STACK, TestJei.ore(0)));
    }
}
