package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.common.collect.ListMultiMap;
import mezz.jei.common.collect.SetMultiMap;
import mezz.jei.common.collect.Table;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.library.ingredients.RegisteredIngredientIndex;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.recipes.collect.IngredientUidIndex;
import mezz.jei.library.recipes.collect.MatchBuckets;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules JEI's registries rest on under the mod: locking, snapshots, batching, cache resets and checks. */
@ExtendWith(InGame.class)
class CollectRulesTest {

    private static void concurrently(IntConsumer work) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<?>> running = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int thread = t;
            running.add(pool.submit(() -> {
                start.await();
                work.accept(thread);
                return null;
            }));
        }
        start.countDown();
        for (Future<?> future : running) {
            future.get(30, TimeUnit.SECONDS);
        }
        pool.shutdown();
    }

    @Test
    void tablesAndMultiMapsStayWholeAndHandOutSnapshots() throws Exception {
        InGame.client();
        Table<Integer, Integer, String> table = Table.hashBasedTable();
        AtomicInteger made = new AtomicInteger();
        concurrently(t -> {
            for (int i = 0; i < 4000; i++) {
                table.computeIfAbsent(i % 40, i, () -> "v" + made.incrementAndGet());
            }
        });
        assertEquals(4000, made.get(), "each cell made once");
        var snapshot = table.toImmutable();
        table.put(99, 1, "x");
        assertEquals(4000, snapshot.size());
        assertTrue(table.contains(99, 1));
        table.clear();
        assertFalse(table.contains(99, 1));

        SetMultiMap<Integer, Integer> sets = new SetMultiMap<>();
        ListMultiMap<Integer, Integer> lists = new ListMultiMap<>();
        concurrently(t -> {
            for (int i = 0; i < 4000; i++) {
                sets.put(i % 8, t * 4000 + i);
                lists.put(i % 8, t * 4000 + i);
            }
        });
        assertEquals(16000, sets.allValues().size());
        assertEquals(16000, lists.toImmutable().size());
        Set<Integer> bucket = sets.get(0);
        List<Integer> list = lists.get(0);
        Set<Integer> keys = sets.keySet();
        sets.put(0, -1);
        lists.put(0, -1);
        sets.put(42, 1);
        assertEquals(2000, bucket.size(), "a copy, not a view");
        assertEquals(2000, list.size());
        assertFalse(keys.contains(42));
        assertEquals(2001, lists.get(0).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void uidIndexLocksAndRunsTheOriginalBodyWhenReentered() throws Throwable {
        InGame.client();
        IngredientUidIndex index = new IngredientUidIndex();
        IIngredientType<ItemStack> type = VanillaTypes.ITEM_STACK;
        concurrently(t -> {
            for (int i = 0; i < 2000; i++) {
                try {
                    ((List<Object>) IngredientUidIndexCalls.computeExact().invoke(index, type, "u" + i % 30, (Supplier<Object>) ArrayList::new)).add(t * 2000 + i);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        });
        List<Object> exact = (List<Object>) IngredientUidIndexCalls.computeExact().invoke(index, type, "u0", (Supplier<Object>) ArrayList::new);
        assertNotEquals(ArrayList.class, exact.getClass(), "a created list is guarded");
        Collection<Object> grouping = (Collection<Object>) IngredientUidIndexCalls.computeGrouping().invoke(index, type, "u0", (Supplier<Object>) ObjectOpenHashSet::new);
        assertFalse(grouping instanceof ObjectOpenHashSet, "a created set is guarded");
        grouping.add("r");
        // the pair lookup calls the single one inside the lock: the inner call runs the original body
        MatchBuckets pair = (MatchBuckets) IngredientUidIndexCalls.getPair().invoke(index, type, "u0", "u0");
        assertEquals(4 * 67, pair.recipes().size(), "every concurrent add kept");

        IllegalStateException failure = new IllegalStateException("broken supplier");
        assertSame(failure, assertThrows(IllegalStateException.class, () -> IngredientUidIndexCalls.computeExact()
            .invoke(index, type, "bad", (Supplier<Object>) () -> { throw failure; })));

        // forEach holds the lock: another thread waits for it, the same thread re-enters
        List<Object> seen = new ArrayList<>();
        CompletableFuture<Object> other = new CompletableFuture<>();
        IngredientUidIndexCalls.forEach().invoke(index, (IngredientUidIndex.EntryConsumer) (ingredientType, uid, buckets) -> {
            if (seen.isEmpty()) {
                CompletableFuture.runAsync(() -> {
                    try {
                        other.complete(IngredientUidIndexCalls.getOne().invoke(index, type, "u1"));
                    } catch (Throwable e) {
                        other.completeExceptionally(e);
                    }
                });
                sleep();
                assertFalse(other.isDone(), "another thread waits for the lock");
            }
            try {
                seen.add(IngredientUidIndexCalls.getOne().invoke(index, ingredientType, uid));
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(31, seen.size(), "30 buckets and the failed one's empty entry");
        assertTrue(other.get(10, TimeUnit.SECONDS) instanceof MatchBuckets);
    }

    private static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Ingredients "group:name"; the uid ignores case, the grouping (the base) does not. */
    private static final IIngredientTypeWithSubtypes<String, String> WORDS = new IIngredientTypeWithSubtypes<>() {
        @Override
        public Class<? extends String> getIngredientClass() {
            return String.class;
        }

        @Override
        public Class<? extends String> getIngredientBaseClass() {
            return String.class;
        }

        @Override
        public String getBase(String ingredient) {
            return ingredient.substring(0, ingredient.indexOf(':'));
        }
    };

    private static final IIngredientHelper<String> WORD_HELPER = new IIngredientHelper<>() {
        @Override
        public IIngredientType<String> getIngredientType() {
            return WORDS;
        }

        @Override
        public String getDisplayName(String ingredient) {
            return ingredient;
        }

        @Override
        public String getUniqueId(String ingredient, UidContext context) {
            return ingredient.toLowerCase(Locale.ROOT);
        }

        @Override
        public ResourceLocation getResourceLocation(String ingredient) {
            return new ResourceLocation("words", getUniqueId(ingredient, UidContext.Ingredient).replace(':', '/'));
        }

        @Override
        public String copyIngredient(String ingredient) {
            return ingredient;
        }

        @Override
        public String getErrorInfo(String ingredient) {
            return ingredient;
        }
    };

    private static List<String> group(RegisteredIngredientIndex<String> index, String base) {
        return index.getIngredientsByGroupingUid(base).stream().map(ITypedIngredient::getIngredient).toList();
    }

    @Test
    void registeredIngredientIndexAddsReplacesAndRegroups() throws Exception {
        InGame.client();
        RegisteredIngredientIndex<String> index = new RegisteredIngredientIndex<>(WORD_HELPER);
        for (String word : List.of("a:x", "a:y", "a:X", "A:y")) {
            index.add(TypedIngredient.createUnvalidated(WORDS, word));
        }
        assertEquals(List.of("a:X"), group(index, "a"), "replaced in place, then moved to its new group");
        assertEquals(List.of("A:y"), group(index, "A"));
        index.remove(TypedIngredient.createUnvalidated(WORDS, "A:Y"));
        assertEquals(List.of(), group(index, "A"));
        assertEquals(Optional.of("a:X"), index.getByUid("a:x").map(ITypedIngredient::getIngredient));

        concurrently(t -> {
            for (int i = 0; i < 10000; i++) {
                index.add(TypedIngredient.createUnvalidated(WORDS, "g" + i % 5 + ":" + t + "_" + i));
            }
        });
        assertEquals(40001, index.getAllIngredients().size());
        assertEquals(8000, group(index, "g3").size());
    }

    @Test
    void hiddenRecipesAndVisibilityNoticesBatchByContext() throws Exception {
        InGame.client();
        TestJei jei = TestJei.load(2, true, () -> { });
        concurrently(t -> jei.recipes.hideRecipes(TestJei.SHARED, TestJei.shared(t % 2).subList(t / 2 * 75, t / 2 * 75 + 75)));
        assertEquals(0, jei.recipes.getRecipes(TestJei.SHARED, mezz.jei.library.focus.FocusGroup.EMPTY, false).count());
        assertFalse(jei.visibleCategories().contains("renviria_test:shared"));

        List<String> notices = new ArrayList<>();
        jei.visibility.registerListener(new IIngredientVisibility.IListener() {
            @Override
            public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
                notices.add(ingredient + " " + visible);
            }

            @Override
            public <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> ingredients, Collection<UidContext> contexts, boolean visible) {
                notices.add(ingredients.size() + " " + new TreeSet<>(contexts) + " " + visible);
            }
        });
        ItemStack a = TestJei.ore(1);
        ItemStack b = TestJei.ore(2);
        jei.blacklist.onIngredientsVisibilityChanged(List.of(jei.typed(a), jei.typed(b)), List.of(UidContext.Ingredient), false);
        jei.ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(a, TestJei.ore(3), TestJei.ore(4)));
        assertEquals(3, notices.size(), String.valueOf(notices));
        assertEquals("2 [Ingredient] false", notices.get(0));
        assertTrue(notices.containsAll(List.of("1 [Recipe] false", "2 [Ingredient, Recipe] false")), String.valueOf(notices));
    }

    @Test
    void registryCacheFollowsTheRegistryAccess() throws Exception {
        InGame.client();
        RegistryUtil.setRegistryAccess(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        assertSame(BuiltInRegistries.f_257033_, RegistryUtil.getRegistry(Registries.f_256913_));
        MappedRegistry<Registry<?>> other = new MappedRegistry<>(BuiltInRegistries.REGISTRY.key());
        MappedRegistry<?> items = new MappedRegistry<>(Registries.f_256913_);
        other.register(Registries.f_256913_.m_135782_(), items);
        RegistryUtil.setRegistryAccess(RegistryAccess.fromRegistryOfRegistries(other));
        assertSame(items, RegistryUtil.getRegistry(Registries.f_256913_), "the cache was reset");
        RegistryUtil.setRegistryAccess(null);
        assertThrows(IllegalStateException.class, RegistryUtil::getRegistryAccess, "no level, no access");
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void subtypeInterpretersCheckTheBaseAndKeepTheFirst() throws Exception {
        InGame.client();
        TestJei.items();
        SubtypeInterpreters interpreters = new SubtypeInterpreters();
        IIngredientSubtypeInterpreter<ItemStack> first = (stack, context) -> "first";
        IIngredientTypeWithSubtypes raw = VanillaTypes.ITEM_STACK;
        IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
            () -> interpreters.addInterpreter(raw, "not an item", first));
        assertTrue(wrong.getMessage().startsWith("base must be instance of"));
        assertTrue(interpreters.addInterpreter(VanillaTypes.ITEM_STACK, TestJei.gem, first));
        assertFalse(interpreters.addInterpreter(VanillaTypes.ITEM_STACK, TestJei.gem, (IIngredientSubtypeInterpreter<ItemStack>) (stack, context) -> "second"));
        assertEquals("first", interpreters.get(VanillaTypes.ITEM_STACK, TestJei.gem("x")).orElseThrow().getLegacyStringSubtypeInfo(TestJei.gem("x"), UidContext.Ingredient));
        assertFalse(interpreters.contains(VanillaTypes.ITEM_STACK, TestJei.ore(0)));
    }
}
