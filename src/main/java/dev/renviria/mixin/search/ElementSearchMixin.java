/*
 * Patches JEI's element search so that element-map and search-storage writes, index rebuilds and
 * lookups run under locks; where both locks are held, the allElements monitor is taken before
 * RuntimeIngredientUpdates.SEARCH_LOCK. A rebuild of several indexes can build each prefix's
 * searchable on the shared executor, then join and install the results one at a time on the
 * calling thread. While JeiLoadProgress reports that heavy search is deferred, each index other
 * than NAMES_AND_ALIASES gets a DeferredSearchStorage placeholder instead of a built storage. A
 * thread-local flag, set when rebuildSearchIndex starts and cleared when it returns, carries that
 * choice into the redirected createSearchable call. Builds that take 25 ms or more are logged.
 */
package dev.renviria.mixin.search;

import dev.renviria.AsyncConfig;
import dev.renviria.AsyncPluginSupport;
import dev.renviria.DeferredSearchStorage;
import dev.renviria.JeiLoadProgress;
import dev.renviria.RuntimeIngredientUpdates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.search.CombinedSearchables;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.ElementSearchIndex;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchMixin {

    /**
     * Map keyed by ingredient uid, as findElement reads it; its own monitor is the element lock
     * used by every method here.
     */
    @Shadow private Map<Object, IListElement<?>> allElements;

    /**
     * Compared by identity in getSearchResults to send unprefixed tokens to the combined
     * searchables.
     */
    @Shadow private PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix;

    @Shadow private CombinedSearchables<IListElement<?>> combinedSearchables;

    /**
     * Written by renviRiaInstall and by the disabled-prefix branch of renviRiaBuildIndexes, and
     * read in getSearchResults, each time under both locks.
     */
    @Shadow private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>,
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;

    @Shadow private ElementPrefixParser elementPrefixParser;

    /**
     * Shadow bodies never run; Mixin links these declarations to the target's own private methods.
     */
    @Shadow private void rebuildSearchIndex(ElementSearchIndex searchIndex, Collection<IListElementInfo<?>> elementInfos) { throw new AssertionError(); }

    @Shadow private void updateCombinedSearchables() { throw new AssertionError(); }

    @Shadow private void updateExistingIndexes(Collection<IListElementInfo<?>> modifiedElementInfos, Set<ElementSearchIndex> newIndexes) { throw new AssertionError(); }

    // Serializes writes to allElements so concurrent adds cannot corrupt it.
    @SuppressWarnings("null")
    @Redirect(
            method = "add",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
    )
    private Object renviria$putElement(Map<Object, IListElement<?>> map, Object key, Object value) {
        // Locks the allElements monitor, the same one that rebuildSearchIndexes, update and the
        // readers below take, so a put cannot interleave with them.
        synchronized (allElements) {
            return map.put(key, (IListElement<?>) value);
        }
    }

    /**
     * Routes each non-blank put into a search storage through the static SEARCH_LOCK, which is
     * shared by every ElementSearch instance.
     */
    @SuppressWarnings("null")
    @Redirect(
            method = "putIfNotBlank(Lmezz/jei/api/search/ISearchStorage;Ljava/lang/String;Ljava/lang/Object;)V",
            at = @At(value = "INVOKE", target = "Lmezz/jei/api/search/ISearchStorage;put(Ljava/lang/String;Ljava/lang/Object;)V")
    )
    private static void renviria$putSearch(ISearchStorage<Object> storage, String key, Object value) {
        synchronized (RuntimeIngredientUpdates.SEARCH_LOCK) {
            storage.put(key, value);
        }
    }

    /**
     * Lazily created with double-checked locking; the volatile write publishes the fully built
     * ThreadLocal to other threads.
     */
    private static volatile ThreadLocal<Boolean> renviRiaEmptyInfos;

    /**
     * A fast path without locking returns the ThreadLocal once it exists; otherwise one is created
     * under the class lock, and the field is checked again so that only one is ever stored.
     */
    private static ThreadLocal<Boolean> renviRiaEmptyInfos() {
        var ref = renviRiaEmptyInfos;
        if (ref != null) return ref;

        synchronized (ElementSearchMixin.class) {
            ref = renviRiaEmptyInfos;
            if (ref == null) {
                ref = ThreadLocal.withInitial(() -> Boolean.FALSE);
                renviRiaEmptyInfos = ref;
            }
            return ref;
        }
    }

    @Inject(method = "rebuildSearchIndex", at = @At("HEAD"), remap = false)
    private void renviria$markHeavyIndex(
            ElementSearchIndex searchIndex,
            Collection<IListElementInfo<?>> elementInfos,
            CallbackInfo ci
    ) {
        // The flag is true only while heavy search is deferred and the index is not
        // NAMES_AND_ALIASES, so names stay searchable during loading.
        renviRiaEmptyInfos().set(JeiLoadProgress.isDeferringHeavySearch()
                && searchIndex != ElementSearchIndex.NAMES_AND_ALIASES);
    }

    @Inject(method = "rebuildSearchIndex", at = @At("RETURN"), remap = false)
    private void renviria$clearHeavyIndex(
            ElementSearchIndex searchIndex,
            Collection<IListElementInfo<?>> elementInfos,
            CallbackInfo ci
    ) {
        // Reads the field directly: if the ThreadLocal was never created, this thread has no flag
        // to reset.
        var ref = renviRiaEmptyInfos;
        if (ref != null) ref.set(Boolean.FALSE);
    }

    @Redirect(
            method = "rebuildSearchIndex",
            at = @At(
                    value = "INVOKE",
                    target = "Lmezz/jei/gui/search/ElementSearch;createSearchable(Lmezz/jei/common/search/PrefixInfo;Ljava/util/Collection;)Lmezz/jei/common/search/PrefixedSearchable;"
            )
    )
    private PrefixedSearchable<IListElementInfo<?>, IListElement<?>> renviria$deferHeavyStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
            Collection<IListElementInfo<?>> elementInfos
    ) {
        // Example: while loading is deferred, a rebuild of any index other than NAMES_AND_ALIASES
        // sees TRUE here and gets the shared deferred storage, so none of its strings are
        // gathered.
        var ref = renviRiaEmptyInfos;
        if (ref != null && Boolean.TRUE.equals(ref.get())) {
            return new PrefixedSearchable<>(DeferredSearchStorage.get(), prefixInfo);
        }
        return createSearchable(prefixInfo, elementInfos);
    }

    /**
     * @reason skip disabled prefixes and log slow index builds
     */
    @Overwrite
    private static PrefixedSearchable<IListElementInfo<?>, IListElement<?>> createSearchable(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
            Collection<IListElementInfo<?>> elementInfos
    ) {
        // A disabled prefix is never searched on its own, because getSearchResults falls back to
        // the combined searchables, so it gets the placeholder storage and no strings are
        // gathered.
        var searchMode = prefixInfo.getMode();
        if (searchMode == SearchMode.DISABLED) {
            return new PrefixedSearchable<>(DeferredSearchStorage.get(), prefixInfo);
        }

        // Each string is trimmed and blank results are dropped; for example "  iron " is stored as
        // "iron", and "   " adds nothing.
        var started = System.nanoTime();
        ISearchStorageBuilder<IListElement<?>> storageBuilder = prefixInfo.createStorageBuilder();
        for (var info : elementInfos) {
            Collection<String> strings = prefixInfo.getStrings(info);
            IListElement<?> element = info.getElement();
            for (var string : strings) {
                var trimmed = string.trim();
                if (!trimmed.isEmpty()) storageBuilder.put(trimmed, element);
            }
        }
        ISearchStorage<IListElement<?>> searchStorage = storageBuilder.build();

        // Integer division truncates, so a 24.9 ms build counts as 24 ms and is not logged.
        var ms = (System.nanoTime() - started) / 1_000_000L;
        if (ms >= JEI_ASYNC_TIMING_THRESHOLD_MILLIS) {
            LogManager.getLogger(ElementSearchMixin.class).info(
                    "Search index for prefix {} took {} ms over {} ingredients",
                    prefixInfo, ms, elementInfos.size());
        }
        return new PrefixedSearchable<>(searchStorage, prefixInfo);
    }

    /**
     * @reason build each missing prefix index on the shared pool; install in place
     */
    @Overwrite
    public void rebuildSearchIndexes(Set<ElementSearchIndex> indexes, Collection<IListElementInfo<?>> elementInfos) {
        // Both locks are held for the whole rebuild, including the joins on the parallel builds,
        // so searches and element writes wait until all indexes are installed.
        synchronized (allElements) {
            synchronized (RuntimeIngredientUpdates.SEARCH_LOCK) {
                try {
                    renviRiaBuildIndexes(indexes, elementInfos);
                } finally {
                    // In the finally block, so the combined searchables are recomputed even when a
                    // rebuild throws.
                    updateCombinedSearchables();
                }
            }
        }
    }

    private void renviRiaBuildIndexes(Set<ElementSearchIndex> indexes, Collection<IListElementInfo<?>> elementInfos) {
        // A sequential rebuild is used when there is at most one index, at most one thread, or
        // while searches are deferred; in the last case rebuildSearchIndex still applies the
        // deferred-storage redirect.
        if (indexes.size() <= 1
                || AsyncConfig.getThreadCount() <= 1
                || JeiLoadProgress.isDeferringHeavySearch()) {
            for (var index : indexes) rebuildSearchIndex(index, elementInfos);
            return;
        }

        var started = System.nanoTime();
        // Copies the set to fix an order, so position i in prefixes and builds always refers to
        // orderedIndexes.get(i).
        var orderedIndexes = new ArrayList<>(indexes);
        var prefixes = new ArrayList<PrefixInfo<IListElementInfo<?>, IListElement<?>>>(orderedIndexes.size());
        var builds = new ArrayList<CompletableFuture<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>>>(orderedIndexes.size());
        for (var index : orderedIndexes) {
            var prefixInfo = ((ElementPrefixParserInvoker) elementPrefixParser).renviria$invokeGetPrefixInfo(index);
            // With no prefix info, JEI's own rebuild handles the index, and null placeholders keep
            // the three lists aligned by position.
            if (prefixInfo == null) {
                rebuildSearchIndex(index, elementInfos);
                prefixes.add(null);
                builds.add(null);
                continue;
            }
            prefixes.add(prefixInfo);

            // Disabled prefixes are built inline, since createSearchable returns the placeholder
            // at once without gathering any strings.
            if (prefixInfo.getMode() == SearchMode.DISABLED) {
                builds.add(null);
                prefixedSearchables.put(prefixInfo, createSearchable(prefixInfo, elementInfos));
            } else {
                // createSearchable is static and reads only its two arguments, so the build can
                // run on the executor while this thread keeps the locks.
                var build = CompletableFuture.supplyAsync(
                        () -> createSearchable(prefixInfo, elementInfos),
                        AsyncPluginSupport.getExecutor()
                );
                builds.add(build);
            }
        }
        // Joins the builds in list order, installing each one before waiting on the next.
        for (var i = 0; i < orderedIndexes.size(); i++) renviRiaInstall(prefixes.get(i), builds.get(i));

        var ms = (System.nanoTime() - started) / 1_000_000L;
        if (ms >= JEI_ASYNC_TIMING_THRESHOLD_MILLIS) {
            LogManager.getLogger(ElementSearchMixin.class).info(
                    "Search indexes for {} prefixes built in {} ms over {} ingredients (parallel)",
                    orderedIndexes.size(), ms, elementInfos.size());
        }
    }

    /// Joins a finished build and installs it for its prefix; a failed build is logged and skipped.
    private void renviRiaInstall(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
            CompletableFuture<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build
    ) {
        // Skips positions that were already handled, namely those with no prefix info and the
        // disabled prefixes.
        if (prefixInfo == null || build == null) return;

        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable;
        try {
            // join wraps a build failure in a CompletionException, so the cause is unwrapped for
            // the log.
            searchable = build.join();
        } catch (Throwable failure) {
            var cause = failure.getCause() != null ? failure.getCause() : failure;
            LogManager.getLogger(ElementSearchMixin.class)
                    .warn("JEI Async: search index for prefix {} was not rebuilt", prefixInfo, cause);
            return;
        }
        // Only a successful build replaces the entry; after a failure the prefix keeps whatever
        // searchable it already had.
        prefixedSearchables.put(prefixInfo, searchable);
    }

    /**
     * @reason Rebuild the affected indexes under the element and search locks.
     */
    @Overwrite
    public void update(
            Collection<IListElementInfo<?>> modifiedElementInfos,
            Set<ElementSearchIndex> rebuildingIndexes,
            Collection<IListElementInfo<?>> elementInfos
    ) {
        synchronized (allElements) {
            synchronized (RuntimeIngredientUpdates.SEARCH_LOCK) {
                // The caller's set is copied into an EnumSet, so updateExistingIndexes works on a
                // separate set, and the rebuild loop below iterates in enum order.
                var newIndexes = EnumSet.noneOf(ElementSearchIndex.class);
                newIndexes.addAll(rebuildingIndexes);
                if (!modifiedElementInfos.isEmpty()) {
                    updateExistingIndexes(modifiedElementInfos, newIndexes);
                }
                // Combined searchables are recomputed only when at least one index was rebuilt.
                if (!newIndexes.isEmpty()) {
                    try {
                        for (var searchIndex : newIndexes) {
                            rebuildSearchIndex(searchIndex, elementInfos);
                        }
                    } finally {
                        updateCombinedSearchables();
                    }
                }
            }
        }
    }

    /**
     * @reason Search under the element and search locks, collecting into an identity set.
     */
    @Overwrite
    public Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo) {
        // An empty token returns an immutable empty set without taking either lock.
        var token = tokenInfo.token();
        if (token.isEmpty()) return Set.of();
        synchronized (allElements) {
            synchronized (RuntimeIngredientUpdates.SEARCH_LOCK) {
                // The identity-based set removes duplicate elements by reference, not by equals.
                var setOfResults = Collections.<IListElement<?>>newSetFromMap(new IdentityHashMap<>());
                var prefixInfo = tokenInfo.prefixInfo();
                if (prefixInfo == noPrefix) {
                    combinedSearchables.getSearchResults(token, setOfResults::addAll);
                    return setOfResults;
                }

                var prefixedSearchable = prefixedSearchables.get(prefixInfo);
                // A prefix with no searchable, or a disabled one, falls back to searching all
                // combined searchables with the same token.
                if (prefixedSearchable == null || prefixedSearchable.getMode() == SearchMode.DISABLED) {
                    combinedSearchables.getSearchResults(token, setOfResults::addAll);
                    return setOfResults;
                }

                prefixedSearchable.getSearchResults(token, setOfResults::addAll);
                return setOfResults;
            }
        }
    }

    /**
     * @reason Read {@code allElements} under its lock.
     */
    @Overwrite
    public <T> Optional<IListElement<T>> findElement(ITypedIngredient<T> ingredient, IIngredientHelper<T> ingredientHelper) {
        var uid = ingredientHelper.getUid(ingredient, UidContext.Ingredient);
        @SuppressWarnings("unchecked")
        IListElement<T> element;
        // Only the map read is locked; the type check below works on the element already fetched.
        synchronized (allElements) {
            element = (IListElement<T>) allElements.get(uid);
        }
        // A matching uid alone is not enough: the element must also have the same ingredient type,
        // or the result is empty.
        if (element != null && element.getTypedIngredient().getType().equals(ingredient.getType())) {
            return Optional.of(element);
        }
        return Optional.empty();
    }

    /**
     * @reason Snapshot under {@code allElements} so iteration cannot be torn.
     */
    @Overwrite
    public Collection<IListElement<?>> getAllIngredients() {
        // Copies the values under the lock, so callers can iterate while the map changes.
        synchronized (allElements) {
            return new ArrayList<>(allElements.values());
        }
    }

    private static final long JEI_ASYNC_TIMING_THRESHOLD_MILLIS = 25;
}
