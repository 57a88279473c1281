/*
 * Drives JEI's ingredient filter inside the running client against a small table of made-up gem
 * items. It checks that searches run off the render thread, that heavy indexes wait until the load
 * succeeds, that a stale query never publishes, and that runtime additions, updates and full
 * rebuilds stay searchable. GemHelper answers every name, tag, tooltip, tab and id from a Gem
 * keyed by item, and SlowStorages wraps Lucene storages to count lookups and delay one token. Each
 * test first calls setUp or InGame.client; setUp builds the manager, blacklist and visibility that
 * start passes to JeiGuiStarter, while the last tests drive AsyncSearchCoordinator,
 * JeiLoadProgress and LuceneSearchStorage directly.
 */
package dev.renviria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.search.LuceneSearchStorage;
import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.gui.startup.JeiGuiStarter;
import mezz.jei.library.ingredients.IngredientBlacklistInternal;
import mezz.jei.library.ingredients.IngredientInfo;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.IngredientVisibility;
import mezz.jei.library.ingredients.RegisteredIngredients;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** JEI's ingredient list is searched off the render thread, its heavy indexes built after the load. */
@ExtendWith(InGame.class)
class IngredientSearchTest {

    /**
     * One row of the gem table: display name, id namespace, tag ids, second tooltip line, creative
     * tab and RGB color.
     */
    private record Gem(String name, String mod, List<String> tags, String tooltip, String tab, int color) {}

    /** Item stacks named, tagged, described and colored by the gem table. */
    private static final class GemHelper implements IIngredientHelper<ItemStack> {
        /**
         * A concurrent map because JEI may read it from other threads while the test adds gems or
         * swaps Ruby's row.
         */
        final Map<Item, Gem> gems = new ConcurrentHashMap<>();

        /**
         * Returns null for an item not in the table, so every helper method would then throw;
         * stacks must come from the test's gem method.
         */
        Gem gem(ItemStack stack) {
            return gems.get(stack.m_41720_());
        }

        @Override public IIngredientType<ItemStack> getIngredientType() { return VanillaTypes.ITEM_STACK; }
        @Override public String getDisplayName(ItemStack stack) { return gem(stack).name(); }
        @Override public String getUniqueId(ItemStack stack, UidContext context) { return getResourceLocation(stack).toString(); }
        @Override public ItemStack copyIngredient(ItemStack stack) { return stack.m_41777_(); }
        @Override public String getErrorInfo(ItemStack stack) { return String.valueOf(stack); }
        /**
         * Each tag string is parsed into a ResourceLocation on every call; "forge:gems" is what
         * lets "#forge:gems" find Ruby, Sapphire and Emerald.
         */
        @Override public Stream<ResourceLocation> getTagStream(ItemStack stack) { return gem(stack).tags().stream().map(ResourceLocation::new); }
        /**
         * The tooltip is the name followed by the table's text, so "$blue" matches Sapphire
         * through "A blue gem".
         */
        @Override public List<String> getTooltipLines(ItemStack stack) { return List.of(gem(stack).name(), gem(stack).tooltip()); }

        /** The next creative tab lookup waits for the latch set here; {@code holding} tells that it waits. */
        final AtomicReference<CountDownLatch> hold = new AtomicReference<>();
        /**
         * Counted down only once, so it signals just the first hold; the test arms the hold only
         * once.
         */
        final CountDownLatch holding = new CountDownLatch(1);

        @Override
        public List<String> getCreativeTabNames(ItemStack stack) {
            // getAndSet(null) means only the single next lookup waits; any other thread sees null
            // and goes on. In the rebuild step, the rebuild's first tab lookup lands here, signals
            // holding and blocks until the test releases it.
            CountDownLatch release = hold.getAndSet(null);
            if (release != null) {
                holding.countDown();
                await(release);
            }
            return List.of(gem(stack).tab());
        }

        @Override
        public ResourceLocation getResourceLocation(ItemStack stack) {
            // Also serves as the unique id. "Iron Ingot" in namespace minecraft becomes
            // minecraft:iron_ingot, which is what "&minecraft:iron" matches.
            return new ResourceLocation(gem(stack).mod(), gem(stack).name().toLowerCase().replace(' ', '_'));
        }
    }

    /** Lucene storages that count lookups and take their time over the token "emerald". */
    private static final class SlowStorages implements ISearchStorageBuilderFactory {
        /**
         * Shared by every storage this factory builds, so it totals lookups across all indexes;
         * the test compares it before and after reads to show no query ran again.
         */
        final AtomicInteger lookups = new AtomicInteger();

        @Override
        public <T> ISearchStorageBuilder<T> createSearchStorageBuilder() {
            // Puts go straight to a fresh Lucene builder; only the built storage gets the
            // counting, slowing wrapper.
            ISearchStorageBuilder<T> lucene = LuceneSearchStorage.builder();
            return new ISearchStorageBuilder<>() {
                @Override public void put(String key, T value) { lucene.put(key, value); }
                @Override public ISearchStorage<T> build() { return slow(lucene.build()); }
            };
        }

        <T> ISearchStorage<T> slow(ISearchStorage<T> storage) {
            return new ISearchStorage<>() {
                @Override
                public void getSearchResults(String token, Consumer<Collection<T>> results) {
                    lookups.incrementAndGet();
                    // Only the exact token "emerald" waits 400 ms, long enough for a query typed
                    // after it to finish first; the test later sleeps 600 ms to be past it.
                    if (token.equals("emerald")) {
                        sleep(400);
                    }
                    storage.getSearchResults(token, results);
                }

                @Override public void getAllElements(Consumer<Collection<T>> results) { storage.getAllElements(results); }
                @Override public void put(String key, T value) { storage.put(key, value); }
                @Override public String statistics() { return storage.statistics(); }
            };
        }
    }

    private final GemHelper helper = new GemHelper();
    /**
     * Insertion order is kept, so the manager receives the gems in table order; keyed by display
     * name, a repeated name would replace the earlier stack.
     */
    private final Map<String, ItemStack> stacks = new LinkedHashMap<>();
    /**
     * Item to RGB, handed to JeiGuiStarter.colors for the "^" color search.
     */
    private final Map<Item, Integer> colors = new ConcurrentHashMap<>();
    private IngredientManager manager;
    private IngredientVisibility visibility;

    /**
     * A new Item per gem gives each one a distinct key in the helper table, the color map and the
     * name map.
     */
    private ItemStack gem(String name, String mod, List<String> tags, String tooltip, String tab, int color) {
        Item item = new Item(new Item.Properties());
        helper.gems.put(item, new Gem(name, mod, tags, tooltip, tab, color));
        colors.put(item, color);
        ItemStack stack = new ItemStack(item);
        stacks.put(name, stack);
        return stack;
    }

    /**
     * Six gems are registered; Onyx is then hidden through the blacklist, so it never appears in
     * any list below even though it is indexed.
     */
    private void setUp() throws Exception {
        InGame.client();
        gem("Emerald", "minecraft", List.of("forge:gems/emerald", "forge:gems"), "Traded by villagers", "Ingredients", 0x10E040);
        gem("Iron Ingot", "minecraft", List.of("forge:ingots/iron"), "Smelted from ore", "Ingredients", 0xD0D0D0);
        gem("Redstone Dust", "minecraft", List.of("forge:dusts/redstone"), "Powers circuits", "Redstone", 0xFF0000);
        gem("Ruby", "gemmod", List.of("forge:gems/ruby", "forge:gems"), "A red gem", "Gems", 0xF01020);
        gem("Sapphire", "gemmod", List.of("forge:gems/sapphire", "forge:gems"), "A blue gem", "Gems", 0x1030F0);
        gem("Onyx", "gemmod", List.of("forge:gems/onyx", "forge:gems"), "A black gem", "Gems", 0x101010);
        // The list is copied here, so gems made later (Jade, Opal, Amber) reach the manager only
        // through addIngredientsAtRuntime.
        manager = new IngredientManager(new RegisteredIngredients(
                List.of(new IngredientInfo<>(VanillaTypes.ITEM_STACK, new ArrayList<>(stacks.values()), helper))));
        IngredientBlacklistInternal blacklist = new IngredientBlacklistInternal(manager);
        // The blacklist listens to the manager before visibility wraps it, so runtime additions
        // pass through it too.
        manager.registerIngredientListener(blacklist);
        visibility = new IngredientVisibility(blacklist, manager);
        blacklist.onIngredientVisibilityChanged(typed("Onyx"), false);
    }

    private ITypedIngredient<ItemStack> typed(String name) {
        // orElseThrow fails the test if the manager will not make a typed ingredient of the stack.
        return manager.createTypedIngredient(VanillaTypes.ITEM_STACK, stacks.get(name)).orElseThrow();
    }

    private IngredientFilter start(boolean lowMemory, ISearchStorageBuilderFactory storages) {
        // Namespaces map to display names through Map.get, which gives null for any other
        // namespace.
        return JeiGuiStarter.start(manager, visibility, JeiGuiStarter.modIdHelper(Map.of("minecraft", "Minecraft", "gemmod", "Gem Mod")::get),
                JeiGuiStarter.colors(colors), storages, new JeiGuiStarter.Config(lowMemory, SearchMode.REQUIRE_PREFIX));
    }

    private List<String> listed(IngredientFilter filter) {
        // Names of the filter's current elements, in the order the filter holds them.
        return JeiGuiStarter.names(manager, filter.getElements());
    }

    /** Types the query, then waits until the list shows the expected names. */
    private void expect(IngredientFilter filter, String query, String... expected) {
        JeiGuiStarter.type(query);
        // Results are published asynchronously, so the list is polled every 10 ms for up to 10 s;
        // the final assertion names the query when it never matches.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!listed(filter).equals(List.of(expected)) && System.nanoTime() < end) {
            sleep(10);
        }
        assertEquals(List.of(expected), listed(filter), query);
    }

    /**
     * Interruption is rethrown unchecked so lambdas and loops can call this without a throws
     * clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void searchesOffTheRenderThreadWithDeferredIndexes() throws Exception {
        setUp();
        SlowStorages storages = new SlowStorages();
        CompletableFuture<IngredientFilter> loaded = new CompletableFuture<>();
        // The body runs while JEI counts as loading, so heavy search is deferred: the name search
        // finds Ruby, but "@gem" finds nothing until succeed is called.
        JeiLoadProgress.begin(() -> {
            try {
                assertTrue(JeiLoadProgress.isDeferringHeavySearch());
                IngredientFilter filter = start(false, storages);
                expect(filter, "ruby", "Ruby");
                expect(filter, "@gem");
                JeiLoadProgress.succeed();
                loaded.complete(filter);
            } catch (Throwable t) {
                loaded.completeExceptionally(t);
            }
        });
        // The log names 6 ingredients: the six table gems, hidden Onyx included.
        IngredientFilter filter = loaded.get(30, TimeUnit.SECONDS);
        assertTrue(InGame.logged("Deferred search indexes built in {} ms over 6 ingredients"));

        // Every visible gem is listed for the empty query; Onyx stays out because of the
        // blacklist.
        expect(filter, "", "Ruby", "Sapphire", "Emerald", "Iron Ingot", "Redstone Dust");
        expect(filter, "@gem", "Ruby", "Sapphire");
        expect(filter, "#forge:gems", "Ruby", "Sapphire", "Emerald");
        expect(filter, "$blue", "Sapphire");
        expect(filter, "%ingredients", "Emerald", "Iron Ingot");
        expect(filter, "^red", "Ruby", "Redstone Dust");
        expect(filter, "&minecraft:iron", "Iron Ingot");
        // Words intersect and "-" subtracts: "r" matches all five visible names, and "-ruby" then
        // drops Ruby.
        expect(filter, "r -ruby", "Sapphire", "Emerald", "Iron Ingot", "Redstone Dust");
        expect(filter, "ruby | $villagers", "Ruby", "Emerald");
        // Polls up to 5 s for proof that the union query's list was published on the loader
        // thread, not the render thread.
        for (int i = 0; i < 500 && !InGame.logged("Ingredient list for \"ruby | $villagers\" published on JEI Async Plugin Loader: [Ruby, Emerald]"); i++) {
            sleep(10);
        }
        assertTrue(InGame.logged("Ingredient list for \"ruby | $villagers\" published on JEI Async Plugin Loader: [Ruby, Emerald]"));

        // The render thread is served the last published list; the same query is not computed again.
        int lookups = storages.lookups.get();
        for (int i = 0; i < 5; i++) {
            assertEquals(List.of("Ruby", "Emerald"), listed(filter));
        }
        sleep(100);
        assertEquals(lookups, storages.lookups.get());

        // A newer query wins over a slower older one, whose list is never shown.
        JeiGuiStarter.type("emerald");
        assertEquals(List.of("Ruby", "Emerald"), listed(filter));
        expect(filter, "sapphire", "Sapphire");
        // By now the slow "emerald" search has finished, yet the list stays on "sapphire" and
        // nothing for "emerald" was ever logged as published.
        sleep(600);
        assertEquals(List.of("Sapphire"), listed(filter));
        assertFalse(InGame.logged("Ingredient list for \"emerald\" published on {}"));

        // Runtime additions are indexed in order and found; hidden ones never show; updates are re-indexed.
        ItemStack jade = gem("Jade", "gemmod", List.of("forge:gems/jade"), "A green gem", "Gems", 0x00A000);
        ItemStack opal = gem("Opal", "gemmod", List.of("forge:gems/opal"), "A white gem", "Gems", 0xF0F0F0);
        manager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(jade));
        // Jade is added a second time along with Opal; it must still be listed once.
        manager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(jade, opal));
        expect(filter, "@gem", "Jade", "Opal", "Ruby", "Sapphire");
        expect(filter, "$green", "Jade");
        Item ruby = stacks.get("Ruby").m_41720_();
        Gem old = helper.gems.get(ruby);
        // Ruby's row is replaced with a new tooltip; onIngredientsUpdated re-indexes it, so
        // "$glowing" finds it and "$gem -$glowing" no longer does.
        helper.gems.put(ruby, new Gem("Ruby", "gemmod", old.tags(), "A glowing gem", "Gems", old.color()));
        filter.onIngredientsUpdated(helper, List.of(typed("Ruby")));
        expect(filter, "$glowing", "Ruby");
        expect(filter, "$gem -$glowing", "Jade", "Opal", "Sapphire");

        // An ingredient added while the whole index is rebuilt is kept by the rebuilt index.
        CountDownLatch release = new CountDownLatch(1);
        // Arms the hold, then waits until the rebuild is blocked inside its tab lookup, so Amber
        // is added while the whole index is half built.
        helper.hold.set(release);
        filter.rebuildItemFilter();
        await(helper.holding);
        manager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(gem("Amber", "gemmod", List.of(), "An orange gem", "Gems", 0xFFA000)));
        // Amber is searchable at once, before the rebuild finishes.
        expect(filter, "$orange", "Amber");
        release.countDown();
        // Polls up to 5 s for the rebuild's end, then checks that the finished index still holds
        // Amber.
        for (int i = 0; i < 500 && !InGame.logged("Async search index build took {} ms"); i++) {
            sleep(10);
        }
        expect(filter, "@gem", "Amber", "Jade", "Opal", "Ruby", "Sapphire");
    }

    @Test
    void queriesIntersectWordsAndSubtractExclusionsInBothSearches() throws Exception {
        setUp();
        // The same queries must give the same lists with and without low-memory mode, both on
        // plain Lucene storages.
        for (boolean lowMemory : new boolean[] {false, true}) {
            IngredientFilter filter = start(lowMemory, LuceneSearchStorage.BUILDER_FACTORY);
            // "e r" needs both letters: Ruby has no e and Iron Ingot has neither e nor r, leaving
            // Sapphire, Emerald and Redstone Dust.
            expect(filter, "e r", "Sapphire", "Emerald", "Redstone Dust");
            expect(filter, "-e", "Ruby", "Iron Ingot");
            expect(filter, "ruby -ruby");
            // The first alternative intersects to nothing, so only "iron" contributes; likewise a
            // bare "@" adds nothing to "ruby" below.
            expect(filter, "ruby sapphire | iron", "Iron Ingot");
            expect(filter, "zzz -ruby");
            expect(filter, "ruby | @", "Ruby");
            expect(filter, "@minecraft -dust", "Emerald", "Iron Ingot");
        }
    }

    /**
     * The deferred task throws; after succeed, buildDeferredSearch runs it, and it must see
     * deferral already off, while the load is no longer running afterwards; the failure is only
     * logged, so seen still completes.
     */
    @Test
    void deferredSearchBuildsOnceUndeferredAndAFailureDoesNotStopTheLoad() throws Exception {
        InGame.client();
        CompletableFuture<List<Boolean>> seen = new CompletableFuture<>();
        JeiLoadProgress.begin(() -> {
            List<Boolean> deferring = new ArrayList<>();
            JeiLoadProgress.deferHeavySearch(() -> {
                deferring.add(JeiLoadProgress.isDeferringHeavySearch());
                throw new IllegalStateException("broken index");
            });
            JeiLoadProgress.succeed();
            JeiLoadProgress.buildDeferredSearch();
            deferring.add(JeiLoadProgress.isLoading());
            seen.complete(deferring);
        });
        assertEquals(List.of(false, false), seen.get(10, TimeUnit.SECONDS));
        assertTrue(InGame.logged("JEI Async: deferred search index failed"));
    }

    @Test
    void coordinatorRunsTheLatestFilterOnceAndAdmitsFailedOnesAgain() throws Exception {
        InGame.client();
        AsyncSearchCoordinator coordinator = new AsyncSearchCoordinator();
        List<String> ran = new CopyOnWriteArrayList<>();
        List<String> current = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        // "a" blocks on release, so "b" and "c" queue behind it; only the latest, "c", runs, and
        // of the two finished results only "c" is current because each invalidate moves the
        // generation on.
        coordinator.submit("a", () -> { ran.add("a"); await(release); return "a"; },
                (generation, result) -> { if (coordinator.isCurrent(generation)) current.add("a"); done.countDown(); });
        for (String text : List.of("b", "c")) {
            // As the filter does on typing: the list shown so far is no longer current.
            coordinator.invalidate();
            coordinator.submit(text, () -> { ran.add(text); return text; },
                    (generation, result) -> { if (coordinator.isCurrent(generation)) current.add(text); done.countDown(); });
        }
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        awaitIdle(coordinator);
        assertEquals(List.of("a", "c"), ran);
        assertEquals(List.of("c"), current);

        // Resubmitting the text already shown does not run again; after invalidate the same text
        // runs, bringing the count to 3.
        coordinator.submit("c", () -> { ran.add("c again"); return "c"; }, (generation, result) -> { });
        awaitIdle(coordinator);
        assertEquals(2, ran.size());
        coordinator.invalidate();
        coordinator.submit("c", () -> { ran.add("c again"); return "c"; }, (generation, result) -> { });
        awaitIdle(coordinator);
        assertEquals(3, ran.size());

        // A failed run does not count as shown, so the same text "d" runs again.
        coordinator.submit("d", () -> { ran.add("d"); throw new IllegalStateException("broken filter"); }, (generation, result) -> { });
        awaitIdle(coordinator);
        coordinator.submit("d", () -> { ran.add("d"); return "d"; }, (generation, result) -> { });
        awaitIdle(coordinator);
        assertEquals(List.of("d", "d"), ran.subList(3, 5));
        assertTrue(InGame.logged("JEI Async: ingredient list filter failed"));

        List<Object> installed = new CopyOnWriteArrayList<>();
        // A failed index build installs nothing and must not stop later builds.
        coordinator.submitIndex(() -> { throw new IllegalStateException("broken index"); }, installed::add);
        awaitIndex(coordinator);
        // Asked again while an index is built: the latest request is built once that build ends.
        CountDownLatch building = new CountDownLatch(1);
        // While "index" is still building, "superseded" is replaced by "latest", so only the first
        // and the latest are installed.
        coordinator.submitIndex(() -> { await(building); return "index"; }, installed::add);
        coordinator.submitIndex(() -> "superseded", installed::add);
        coordinator.submitIndex(() -> "latest", installed::add);
        building.countDown();
        // Polls up to 10 s for both installs before checking nothing is left pending.
        for (int i = 0; i < 1000 && installed.size() < 2; i++) {
            sleep(10);
        }
        awaitIndex(coordinator);
        assertEquals(List.of("index", "latest"), installed);
    }

    /**
     * Fails the test if the latch is not released within 10 s; interruption is rethrown unchecked.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 10 ms for up to 10 s, then asserts no filter is still waiting or running.
     */
    private static void awaitIdle(AsyncSearchCoordinator coordinator) {
        for (int i = 0; i < 1000 && coordinator.isPending(); i++) {
            sleep(10);
        }
        assertFalse(coordinator.isPending());
    }

    /**
     * Same polling as awaitIdle, but for the index queue.
     */
    private static void awaitIndex(AsyncSearchCoordinator coordinator) {
        for (int i = 0; i < 1000 && coordinator.isIndexPending(); i++) {
            sleep(10);
        }
        assertFalse(coordinator.isIndexPending());
    }

    @Test
    void luceneStorageWritesPendingStringsInBatches() throws Exception {
        InGame.client();
        ISearchStorageBuilder<Integer> builder = LuceneSearchStorage.builder();
        // Reads the storage held by the anonymous builder, and its pending list, by reflection, to
        // watch batching from outside.
        Field storageField = builder.getClass().getDeclaredField("val$storage");
        storageField.setAccessible(true);
        LuceneSearchStorage<?> storage = (LuceneSearchStorage<?>) storageField.get(builder);
        Field pendingField = LuceneSearchStorage.class.getDeclaredField("pending");
        pendingField.setAccessible(true);
        List<?> pending = (List<?>) pendingField.get(storage);

        // 1023 puts stay pending; the 1024th flushes the list to empty and logs the batching
        // notice.
        for (int i = 0; i < 1023; i++) {
            builder.put("item " + i, i);
        }
        assertEquals(1023, pending.size());
        builder.put("item 1023", 1023);
        assertEquals(0, pending.size());
        assertTrue(InGame.logged("JEI Async: writing search strings in batches so they are not all held until the index closes"));
        // Each put adds a 1000-character key; the loop ends at the first flush, when pending no
        // longer equals the keys added, which must come before 300 keys, by size rather than
        // count.
        String longKey = "x".repeat(1000);
        int keys = 0;
        while (pending.size() == keys) {
            builder.put(longKey + keys, 2000 + keys);
            keys++;
        }
        assertTrue(keys < 300, "flushed by size after " + keys + " keys");
        List<Integer> tails = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            tails.add(5000 + i);
            builder.put("tail " + i, tails.get(i));
        }

        ISearchStorage<Integer> built = builder.build();
        // Prefix matching on "102" finds 102 and 1020 to 1023, the only ids from 0 to 1023
        // starting with 102.
        assertEquals(List.of(102, 1020, 1021, 1022, 1023), results(built, "item 102"));
        assertEquals(keys, results(built, "xxxx").size());
        assertEquals(List.of(5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009), results(built, "tail"));
        // removeAll drops one tail, leaving 9.
        assertTrue(built.removeAll(tails.get(3)));
        assertEquals(9, results(built, "tail").size());
    }

    /**
     * Sorted so the assertions do not depend on the order Lucene returns results.
     */
    private static List<Integer> results(ISearchStorage<Integer> storage, String token) {
        List<Integer> found = new ArrayList<>();
        storage.getSearchResults(token, found::addAll);
        return found.stream().sorted().toList();
    }
}
