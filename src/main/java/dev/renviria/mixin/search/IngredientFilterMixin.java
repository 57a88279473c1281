/*
 * Replaces IngredientFilter's dirty-state handling, full index rebuild and list filtering so that
 * most heavy work runs on executor or coordinator jobs instead of in the caller. The shared state
 * is read and written under the instance monitor: the element info cache, dirty sets and flags,
 * comparator, search and cached list. Most jobs work on snapshots taken there. Each change either
 * marks state dirty or calls invalidateCache, which submits a filter job for the current text. A
 * result is installed only if its generation is not older than the published one and is still
 * current, and getElements keeps serving the last installed list meanwhile.
 */
package dev.renviria.mixin.search;

import dev.renviria.AsyncPluginSupport;
import dev.renviria.AsyncSearchCoordinator;
import dev.renviria.FilterWork;
import dev.renviria.JeiLoadProgress;
import dev.renviria.RuntimeIngredientUpdates;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import mezz.jei.api.helpers.IColorHelper;
import mezz.jei.api.helpers.IModIdHelper;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.IClientConfig;
import mezz.jei.common.config.IClientToggleState;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.util.Translator;
import mezz.jei.gui.config.IngredientTypeSortingConfig;
import mezz.jei.gui.filter.IFilterTextSource;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.gui.ingredients.IngredientListElementFactory;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.elements.IngredientElement;
import mezz.jei.gui.overlay.ingredients.IIngredientGridSource;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.ElementSearchIndex;
import mezz.jei.gui.search.IElementSearch;
import mezz.jei.gui.search.SearchTokenizer;
import mezz.jei.gui.search.Token;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves JEI's ingredient filter work (dirty-state refreshes, full search index rebuilds and
 * query filtering/sorting) onto background work, publishing finished ingredient lists by
 * generation so stale results never replace newer ones.
 */
@Mixin(value = IngredientFilter.class, remap = false)
public abstract class IngredientFilterMixin {

    /**
     * Listeners told by notifyListenersOfChange; they are copied under the monitor before being
     * called, so additions during a callback do not disturb the loop.
     */
    @Shadow
    private List<IIngredientGridSource.SourceListChangedListener> listeners;
    @Shadow
    private IElementSearch elementSearch;
    @Shadow
    private IFilterTextSource filterTextSource;
    @Shadow
    private IIngredientManager ingredientManager;
    @Shadow
    private IIngredientFilterConfig config;
    @Shadow
    private ElementPrefixParser elementPrefixParser;
    @Shadow
    private IModIdHelper modIdHelper;
    @Shadow
    private Function<List<IListElementInfo<?>>, Comparator<IListElement<?>>> sortIndexUpdater;
    @Shadow
    private List<IElement<?>> ingredientListCached;
    /**
     * Maps each list element to its info. The dirty pass, runtime adds and full rebuild all write
     * it under the monitor, and readers copy its values before using them outside the lock.
     */
    @Shadow
    private Map<IListElement<?>, IListElementInfo<?>> elementInfoCache;
    /**
     * Elements whose ingredient data changed. They are drained by renviRiaApplyDirtyState, which
     * rebuilds only these infos and forces a sort recompute when any were present.
     */
    @Shadow
    private Set<IListElement<?>> dirtyIngredients;
    @Shadow
    private Set<ElementSearchIndex> dirtySearchIndexes;
    @Shadow
    private boolean ingredientAliasesDirty;
    @Shadow
    private boolean sortIndexesDirty;
    /**
     * Incremented by invalidateCandidateCache each time the element set or its infos change.
     */
    @Shadow
    private long completionRevision;
    @Shadow
    private Comparator<IListElement<?>> ingredientComparator;

    /**
     * Calls resolve to IngredientFilter's own method, so this body is never run. Every caller in
     * this class holds the instance monitor while calling it.
     */
    @Shadow
    private <V> boolean updateHiddenState(IListElement<V> element) {
        throw new AssertionError();
    }

    /**
     * Created lazily by renviRiaCoordinator; it hands out the generations that renviRiaPublishList
     * compares.
     */
    private AsyncSearchCoordinator renviRiaSearchCoordinator;
    private RuntimeIngredientUpdates renviRiaRuntimeUpdates;
    /**
     * Serialises renviRiaInstallPublished and renviRiaInstallRewarm so that a warm-then-install
     * sequence never interleaves with another. It is reentrant because warming calls getElements,
     * which can reach the install path again on the same thread.
     */
    private java.util.concurrent.locks.ReentrantLock renviRiaInstallLock;
    /**
     * Set only around the getElements call in renviRiaWarm, so that call returns the list being
     * warmed instead of the published one.
     */
    private ThreadLocal<List<IElement<?>>> renviRiaWarmThread;
    /**
     * Last list that finished warming. It is volatile because getElements reads it without taking
     * the monitor.
     */
    private volatile List<IElement<?>> renviRiaWarmed;
    /**
     * Highest generation installed so far; it only moves upward, as the check before assigning it
     * shows.
     */
    private long renviRiaPublishedGeneration;
    /**
     * Latest list a rewarm was requested for. Later requests overwrite it, so only the newest is
     * warmed.
     */
    private List<IElement<?>> renviRiaRewarmTarget;
    private boolean renviRiaRewarmQueued;
    /**
     * True while a dirty pass is queued or running on the executor, so repeated requests share one
     * job.
     */
    private volatile boolean renviRiaDirtyQueued;

    /**
     * While JEI is still loading, hand the build of the heavy search indexes (mod names, tags,
     * tooltips, creative tabs, colors, identifiers) to {@link JeiLoadProgress} instead of leaving it
     * to the constructor's caller.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void renviria$deferHeavySearch(IFilterTextSource filterTextSource, IClientConfig clientConfig,
            IIngredientFilterConfig config, IIngredientManager ingredientManager,
            Function<List<IListElementInfo<?>>, Comparator<IListElement<?>>> sortIndexUpdater,
            List<IListElementInfo<?>> ingredients, IModIdHelper modIdHelper,
            IIngredientVisibility ingredientVisibility, IngredientTypeSortingConfig ingredientTypeSortingConfig,
            IColorHelper colorHelper, ISearchStorageBuilderFactory searchStorageBuilderFactory,
            IClientToggleState clientToggleState, CallbackInfo ci) {
        // Outside loading nothing is deferred and the constructor's caller keeps responsibility
        // for the heavy indexes.
        if (JeiLoadProgress.isLoading()) {
            JeiLoadProgress.deferHeavySearch(this::renviRiaBuildDeferredSearch);
        }
    }

    /**
     * A new EnumSet is returned on each call, so callers may modify it freely.
     */
    private static java.util.Set<ElementSearchIndex> renviRiaHeavyIndexes() {
        return java.util.EnumSet.of(ElementSearchIndex.MOD_NAMES, ElementSearchIndex.TAGS,
                ElementSearchIndex.TOOLTIPS, ElementSearchIndex.CREATIVE_TABS, ElementSearchIndex.COLORS,
                ElementSearchIndex.IDENTIFIERS);
    }

    /** Build the deferred heavy indexes from a snapshot of the already-built element infos. */
    private void renviRiaBuildDeferredSearch() {
        // Timing starts before the snapshot so the logged figure includes the copy of the info
        // cache.
        long started = System.nanoTime();
        final IElementSearch search;
        final java.util.List<IListElementInfo<?>> infos;
        // The search reference and the infos are captured together under the monitor, so a
        // concurrent full rebuild cannot pair a new search with old infos mid-copy.
        synchronized (this) {
            search = this.elementSearch;
            infos = new java.util.ArrayList<>(this.elementInfoCache.values());
        }
        // With no search or no infos yet there is nothing to index; the method returns without
        // logging.
        if (search == null || infos.isEmpty()) {
            return;
        }
        // Only the six heavy indexes are rebuilt here; any other index is left as it is.
        search.rebuildSearchIndexes(renviRiaHeavyIndexes(), infos);
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class).info(
                "Deferred search indexes built in {} ms over {} ingredients",
                elapsed, infos.size());
    }

    @Overwrite
    private void updateDirtyState() {
        // When renviRiaOnRenderThread() is true and something is dirty, the work goes to the
        // executor and the caller returns at once, without the refreshed state. In every other
        // case the pass runs inline, and it returns early when nothing is dirty.
        if (renviRiaOnRenderThread() && renviRiaPartialDirty()) {
            renviRiaQueueDirty();
            return;
        }
        renviRiaApplyDirtyState();
    }

    /**
     * This is the same four-part test used after a queued pass and at the start of
     * renviRiaApplyDirtyState; all three must agree on what counts as dirty.
     */
    private boolean renviRiaPartialDirty() {
        synchronized (this) {
            return this.ingredientAliasesDirty
                    || !this.dirtyIngredients.isEmpty()
                    || !this.dirtySearchIndexes.isEmpty()
                    || this.sortIndexesDirty;
        }
    }

    private void renviRiaQueueDirty() {
        synchronized (this) {
            // A pass is already pending, so this request is covered by it.
            if (this.renviRiaDirtyQueued) {
                return;
            }
            this.renviRiaDirtyQueued = true;
        }
        AsyncPluginSupport.getExecutor().execute(() -> {
            // The flag stays false if the pass throws, which stops the finally block from
            // requeueing a failing pass in a loop.
            boolean finished = false;
            try {
                renviRiaApplyDirtyState();
                finished = true;
            } catch (RuntimeException e) {
                org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class)
                        .warn("JEI Async: search index refresh failed", e);
            } finally {
                // Example: a mark arrives while the pass runs, after its snapshot was taken. Here
                // more is true, so the queued flag is cleared and a new job picks the mark up.
                // Clearing and rechecking under one lock keeps a mark from being left with no pass
                // scheduled.
                boolean more = false;
                synchronized (this) {
                    if (finished) {
                        more = this.ingredientAliasesDirty
                                || !this.dirtyIngredients.isEmpty()
                                || !this.dirtySearchIndexes.isEmpty()
                                || this.sortIndexesDirty;
                    }
                    this.renviRiaDirtyQueued = false;
                }
                if (more) {
                    // Called after the lock is released; renviRiaQueueDirty takes the monitor
                    // itself and sets the flag again.
                    renviRiaQueueDirty();
                }
            }
        });
    }

    /**
     * Runs a single pass with three phases. First it snapshots and clears every dirty mark under
     * the monitor. Then it refreshes aliases, dirty infos and stale indexes outside the lock.
     * Finally it recomputes the comparator when needed. Marks set after the snapshot stay for the
     * next pass.
     */
    private void renviRiaApplyDirtyState() {
        final boolean aliases;
        final Set<IListElement<?>> dirty;
        final Set<ElementSearchIndex> indexes;
        boolean sortRebuild;
        final IIngredientManager manager;
        final IIngredientFilterConfig filterConfig;
        final IModIdHelper mods;
        final IElementSearch search;
        synchronized (this) {
            aliases = this.ingredientAliasesDirty;
            // The set uses identity, so dirty elements are matched by reference and not by equals.
            dirty = Collections.newSetFromMap(new IdentityHashMap<>());
            dirty.addAll(this.dirtyIngredients);
            indexes = this.dirtySearchIndexes.isEmpty()
                    ? EnumSet.noneOf(ElementSearchIndex.class)
                    : EnumSet.copyOf(this.dirtySearchIndexes);
            sortRebuild = this.sortIndexesDirty;
            // With nothing dirty the method leaves every field untouched and triggers no
            // invalidation.
            if (!aliases && dirty.isEmpty() && indexes.isEmpty() && !sortRebuild) {
                return;
            }
            // The marks are cleared before the slow work so new marks raised during it are kept
            // rather than wiped afterwards.
            this.ingredientAliasesDirty = false;
            this.dirtyIngredients.clear();
            this.dirtySearchIndexes.clear();
            this.sortIndexesDirty = false;

            manager = this.ingredientManager;
            filterConfig = this.config;
            mods = this.modIdHelper;
            search = this.elementSearch;
        }

        if (aliases || !dirty.isEmpty() || !indexes.isEmpty()) {
            if (aliases) {
                final java.util.List<IListElementInfo<?>> current;
                synchronized (this) {
                    current = new java.util.ArrayList<>(this.elementInfoCache.values());
                }
                for (IListElementInfo<?> info : current) {
                    // Dirty elements are skipped because rebuildList below replaces their whole
                    // info, aliases included.
                    if (!dirty.contains(info.getElement())) {
                        info.refreshIngredientAliases(manager, filterConfig);
                    }
                }
            }

            // Only the dirty elements are rebuilt; with none dirty this yields an empty list and
            // the cache is unchanged.
            final java.util.List<IListElementInfo<?>> updated =
                    IngredientListElementFactory.rebuildList(manager, dirty, filterConfig, mods);

            final java.util.List<IListElementInfo<?>> all;
            synchronized (this) {
                for (IListElementInfo<?> info : updated) {
                    // The rebuilt infos replace the old ones by element key, and then the full
                    // value set is copied to give the search a complete view.
                    this.elementInfoCache.put(info.getElement(), info);
                }
                all = new java.util.ArrayList<>(this.elementInfoCache.values());
            }
            if (search != null) {
                search.update(updated, indexes, all);
            }
            // A changed ingredient can change its sort position, so the comparator is recomputed
            // even if no sort mark was set.
            if (!dirty.isEmpty()) {
                sortRebuild = true;
            }
            // The candidate revision is bumped because infos or indexes changed; a sort-only pass
            // skips this and only invalidates the list.
            invalidateCache();
            invalidateCandidateCache();
        }

        if (sortRebuild) {
            final java.util.List<IListElementInfo<?>> infos;
            final Function<java.util.List<IListElementInfo<?>>, Comparator<IListElement<?>>> updater;
            synchronized (this) {
                infos = new java.util.ArrayList<>(this.elementInfoCache.values());
                updater = this.sortIndexUpdater;
            }
            // The updater runs outside the lock on a copy of the infos, and only the swap of the
            // comparator is locked.
            final Comparator<IListElement<?>> comparator = updater.apply(infos);
            synchronized (this) {
                this.ingredientComparator = comparator;
            }
            invalidateCache();
        }
    }

    /** Full search/sort index rebuild through the coordinator; the fresh index is installed when it completes. */
    @Overwrite
    public void rebuildItemFilter() {
        // Invalidating first submits a filter job against the old search, so the list keeps
        // updating until the new index is installed.
        invalidateCache();
        final IIngredientFilterConfig configSnapshot;
        final ElementPrefixParser parserSnapshot;
        final IIngredientManager managerSnapshot;
        final IModIdHelper modIdHelperSnapshot;
        final Function<List<IListElementInfo<?>>, Comparator<IListElement<?>>> updaterSnapshot;
        final IElementSearch searchSnapshot;
        // All pending marks are dropped because the full rebuild below recreates every info, index
        // and the comparator.
        synchronized (this) {
            configSnapshot = this.config;
            parserSnapshot = this.elementPrefixParser;
            managerSnapshot = this.ingredientManager;
            modIdHelperSnapshot = this.modIdHelper;
            updaterSnapshot = this.sortIndexUpdater;
            searchSnapshot = this.elementSearch;

            this.dirtyIngredients.clear();
            this.dirtySearchIndexes.clear();
            this.ingredientAliasesDirty = false;
            this.sortIndexesDirty = false;
            invalidateCandidateCache();
        }

        renviRiaCoordinator().submitIndex(
                () -> {
                    long started = System.nanoTime();
                    // The ingredients come from the search captured before submission, not from
                    // whatever search is installed when the job runs.
                    Collection<IListElement<?>> ingredients = searchSnapshot.getAllIngredients();
                    List<IListElementInfo<?>> elementInfos = IngredientListElementFactory.rebuildList(
                            managerSnapshot, ingredients, configSnapshot, modIdHelperSnapshot);
                    Comparator<IListElement<?>> comparator = updaterSnapshot.apply(elementInfos);
                    IElementSearch rebuilt = renviRiaCreateSearch(parserSnapshot, elementInfos, managerSnapshot);
                    return new FilterWork.Index(comparator, rebuilt, elementInfos, (System.nanoTime() - started) / 1_000_000L);
                },
                result -> {
                    FilterWork.Index index = (FilterWork.Index) result;
                    synchronized (this) {
                        // The comparator, search and info cache are swapped in one locked block,
                        // so readers never see a new search with old infos.
                        this.ingredientComparator = index.comparator();
                        this.elementSearch = index.search();
                        // The old infos are copied before the cache is cleared so entries added
                        // while the job ran can be merged back.
                        List<IListElementInfo<?>> before = List.copyOf(this.elementInfoCache.values());
                        this.elementInfoCache.clear();
                        for (IListElementInfo<?> info : index.elementInfos()) {
                            this.elementInfoCache.put(info.getElement(), info);
                        }
                        // runtime additions indexed while this index was built join it
                        for (IListElementInfo<?> info : before) {
                            if (this.elementInfoCache.putIfAbsent(info.getElement(), info) == null) {
                                index.search().add(info, managerSnapshot);
                            }
                        }
                    }
                    org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class)
                            .info("Async search index build took {} ms", index.elapsedMillis());
                    // Results computed against the replaced index are made non-current, then a new
                    // filter job runs on the new index and listeners are told.
                    renviRiaCoordinator().invalidate();
                    renviRiaScheduleElements();
                    notifyListenersOfChange();
                });
    }

    private static IElementSearch renviRiaCreateSearch(ElementPrefixParser parser,
            List<IListElementInfo<?>> ingredients, IIngredientManager ingredientManager) {
        return new ElementSearch(parser, ingredients, ingredientManager);
    }

    /**
     * Built on first use under the monitor, so every caller shares one coordinator.
     */
    private AsyncSearchCoordinator renviRiaCoordinator() {
        synchronized (this) {
            if (this.renviRiaSearchCoordinator == null) {
                this.renviRiaSearchCoordinator = new AsyncSearchCoordinator();
            }
            return this.renviRiaSearchCoordinator;
        }
    }

    @Overwrite
    public <V> void addIngredient(IListElementInfo<V> elementInfo) {
        IListElement<V> listElement = elementInfo.getElement();
        // The hidden state and the cache entry are set together under the lock; indexing and
        // invalidation happen after it is released.
        synchronized (this) {
            updateHiddenState(listElement);
            this.elementInfoCache.put(listElement, elementInfo);
        }
        // It reads elementSearch directly, so the element goes into whichever search is installed
        // at that moment.
        this.elementSearch.add(elementInfo, this.ingredientManager);
        this.invalidateCache();
        this.invalidateCandidateCache();
    }

    @Overwrite
    public <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        // An empty batch queues no job and invalidates nothing.
        if (ingredients.isEmpty()) return;
        // Snapshot the live collection, then index the batch through the runtime update queue.
        final List<ITypedIngredient<V>> batch = List.copyOf(ingredients);
        renviRiaRuntimeQueue().submit(() -> renviRiaIndexAdded(ingredientHelper, batch));
    }

    /**
     * Created lazily under the monitor so all batches go through one queue.
     */
    private RuntimeIngredientUpdates renviRiaRuntimeQueue() {
        synchronized (this) {
            if (this.renviRiaRuntimeUpdates == null) {
                this.renviRiaRuntimeUpdates = new RuntimeIngredientUpdates();
            }
            return this.renviRiaRuntimeUpdates;
        }
    }

    /** Per-ingredient add: refresh hidden state of known elements, and index only the new ones. */
    private <V> void renviRiaIndexAdded(IIngredientHelper<V> ingredientHelper, List<ITypedIngredient<V>> ingredients) {
        long started = System.nanoTime();
        final IIngredientManager manager;
        final IIngredientFilterConfig filterConfig;
        final IModIdHelper mods;
        synchronized (this) {
            manager = this.ingredientManager;
            filterConfig = this.config;
            mods = this.modIdHelper;
        }
        // Counts only newly indexed elements; refreshed existing ones are not counted in the log.
        int indexed = 0;
        for (ITypedIngredient<V> ingredient : ingredients) {
            try {
                // Lookups read the current elementSearch each time, so a search swapped in by a
                // full rebuild mid-batch receives the rest of the batch.
                Optional<IListElement<V>> existing = this.elementSearch.findElement(ingredient, ingredientHelper);
                if (existing.isPresent()) {
                    IListElement<V> element = existing.get();
                    synchronized (this) {
                        updateHiddenState(element);
                    }
                } else {
                    IListElementInfo<V> info = ListElementInfo.create(ingredient, manager, filterConfig, mods);
                    // A null info means the ingredient cannot be listed; it is skipped without
                    // counting.
                    if (info == null) {
                        continue;
                    }
                    synchronized (this) {
                        updateHiddenState(info.getElement());
                        this.elementInfoCache.put(info.getElement(), info);
                    }
                    this.elementSearch.add(info, manager);
                    indexed++;
                }
            } catch (RuntimeException e) {
                org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class)
                        .warn("JEI Async: skipped a runtime ingredient that could not be indexed", e);
            }
        }
        // The list is invalidated once per batch rather than once per ingredient.
        this.invalidateCache();
        this.invalidateCandidateCache();
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        // Only slow batches are logged: 24 ms stays silent, while 25 ms or more is reported.
        if (elapsed >= 25L) {
            org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class)
                    .info("Runtime search update indexed {} ingredients in {} ms", indexed, elapsed);
        }
    }

    @Overwrite
    public void invalidateCache() {
        // The current list is kept and not cleared, so getElements still serves it while the new
        // filter job runs.
        List<IElement<?>> keep;
        synchronized (this) {
            keep = this.ingredientListCached;
        }
        // Pending results are made non-current before the new submission, so a job for the old
        // state cannot be installed over the coming one.
        renviRiaCoordinator().invalidate();
        renviRiaQueueRewarm(keep);
        renviRiaScheduleElements();
    }

    @Overwrite
    private void invalidateCandidateCache() {
        synchronized (this) {
            this.completionRevision++;
        }
    }

    @Overwrite
    private void notifyListenersOfChange() {
        // The listeners are copied under the lock and called outside it, so a listener that calls
        // back into this filter cannot deadlock on the monitor.
        List<IIngredientGridSource.SourceListChangedListener> snapshot;
        synchronized (this) {
            snapshot = new java.util.ArrayList<>(this.listeners);
        }
        for (IIngredientGridSource.SourceListChangedListener listener : snapshot) {
            listener.onSourceListChanged();
        }
    }

    @Overwrite
    public void addSourceListChangedListener(IIngredientGridSource.SourceListChangedListener listener) {
        synchronized (this) {
            this.listeners.add(listener);
        }
    }

    /** Mark a search index stale and notify listeners; the next dirty-state pass rebuilds it. */
    @Overwrite
    private void markSearchIndexDirty(ElementSearchIndex searchIndex) {
        synchronized (this) {
            // Only the mark is set here; the index is rebuilt by the next renviRiaApplyDirtyState,
            // which listeners trigger through getElements or getAllElementInfos.
            this.dirtySearchIndexes.add(searchIndex);
        }
        this.notifyListenersOfChange();
    }

    /** Mark sort indexes stale and notify listeners; the next dirty-state pass recomputes them. */
    @Overwrite
    private void markSortIndexesDirty() {
        synchronized (this) {
            this.sortIndexesDirty = true;
        }
        this.notifyListenersOfChange();
    }

    /** Apply or queue the dirty state, then return an immutable snapshot of the element infos. */
    @Overwrite
    public Collection<IListElementInfo<?>> getAllElementInfos() {
        // On a thread where renviRiaOnRenderThread() is true with pending marks, the snapshot
        // below may predate the queued pass.
        updateDirtyState();
        synchronized (this) {
            return List.copyOf(this.elementInfoCache.values());
        }
    }

    /**
     * Swap in the updated ingredient data and mark the matching elements dirty; their infos and
     * search indexes are refreshed by the dirty-state pass.
     */
    @Overwrite
    public <V> void onIngredientsUpdated(
        IIngredientHelper<V> ingredientHelper,
        Collection<ITypedIngredient<V>> ingredients
    ) {
        boolean changed = false;
        for (ITypedIngredient<V> ingredient : ingredients) {
            // Only ingredients the search already knows are updated; unknown ones are ignored and
            // do not count as a change.
            Optional<IListElement<V>> matching = elementSearch.findElement(ingredient, ingredientHelper);
            if (matching.isPresent()) {
                IListElement<V> element = matching.get();
                // The ingredient is swapped on the existing element before marking, so the dirty
                // pass rebuilds its info from the new data.
                element.setTypedIngredient(ingredient);
                synchronized (this) {
                    // The set's add result makes changed true only for elements not already
                    // pending; if every element was already dirty, nothing is invalidated here.
                    changed |= this.dirtyIngredients.add(element);
                }
            }
        }

        if (changed) {
            invalidateCache();
            invalidateCandidateCache();
            notifyListenersOfChange();
        }
    }

    /**
     * Serve the warmed list for the current query and schedule a recompute of it; a list being
     * warmed on this thread is returned as is.
     */
    @Overwrite
    public List<IElement<?>> getElements() {
        // This branch is taken only inside renviRiaWarm on the warming thread; it skips the dirty
        // update and rescheduling entirely.
        List<IElement<?>> warming = renviRiaWarmingPeek();
        if (warming != null) {
            return warming;
        }
        updateDirtyState();
        // Every call submits a filter job for the current text, so the served list follows changes
        // in the text.
        renviRiaScheduleElements();
        final List<IElement<?>> warmed = this.renviRiaWarmed;
        // When renviRiaOnRenderThread() is true, only the warmed list is served, and an empty list
        // is returned before the first warm completes.
        if (renviRiaOnRenderThread()) {
            // The grid renders from this immutable old projection. Never synchronously
            // rebuild it from a newly-published filtered snapshot.
            return warmed != null ? warmed : List.of();
        }
        if (warmed != null) {
            return warmed;
        }
        // Other threads fall back to the cached list, which can be newer than the warmed one while
        // a rewarm is pending.
        synchronized (this) {
            return this.ingredientListCached != null ? this.ingredientListCached : List.of();
        }
    }

    private void renviRiaScheduleElements() {
        // The text is lowercased with the locale once here, and that same string is passed to the
        // coordinator and the job.
        final String filterText = Translator.toLowercaseWithLocale(this.filterTextSource.getFilterText());
        final IElementSearch searchSnapshot;
        final Comparator<IListElement<?>> comparatorSnapshot;
        final ElementPrefixParser parserSnapshot;
        synchronized (this) {
            searchSnapshot = this.elementSearch;
            comparatorSnapshot = this.ingredientComparator;
            parserSnapshot = this.elementPrefixParser;
        }
        // If any snapshot is null no job is submitted and the current list stays in place.
        if (searchSnapshot == null || comparatorSnapshot == null || parserSnapshot == null) return;

        AsyncSearchCoordinator coordinator = renviRiaCoordinator();
        // The job uses only the snapshots, so later swaps of search, comparator or parser do not
        // affect a running computation.
        coordinator.submit(filterText,
                () -> {
                    long started = System.nanoTime();
                    List<ITypedIngredient<?>> typed = renviRiaCompute(
                            searchSnapshot, comparatorSnapshot, parserSnapshot, filterText);
                    long ms = (System.nanoTime() - started) / 1_000_000L;
                    return new FilterWork.Filtered(typed, ms);
                },
                (generation, result) -> renviRiaPublishList(coordinator, generation, (FilterWork.Filtered) result));
    }

    /**
     * The first publish is always accepted, since both checks need a cached list to exist. Later,
     * example: with generation 7 published, a result for 6 is dropped, and a result for 8 is
     * dropped too if the coordinator no longer reports 8 as current.
     */
    private void renviRiaPublishList(AsyncSearchCoordinator coordinator, long generation, FilterWork.Filtered filtered) {
        synchronized (this) {
            // These checks are repeated in renviRiaInstallPublished under the install lock; doing
            // them here first skips building the elements for a result that is already stale.
            if (this.ingredientListCached != null && this.renviRiaPublishedGeneration > generation) {
                return;
            }
            if (this.ingredientListCached != null && !coordinator.isCurrent(generation)) {
                return;
            }
        }

        // The elements are built outside every lock, since wrapping a large list can be slow.
        java.util.List<IElement<?>> elements = filtered.ingredients().stream().<IElement<?>>map(IngredientElement::new).toList();
        if (!renviRiaInstallPublished(coordinator, generation, elements)) {
            return;
        }

        // Only lists that took 25 ms or more to compute are logged.
        if (filtered.elapsedMillis() >= 25L) {
            org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class).info(
                    "Ingredient list ready in {} ms ({} ingredients)",
                    filtered.elapsedMillis(), elements.size());
        }
        // Listeners are told only after a successful install, so they never re-read for a dropped
        // result.
        notifyListenersOfChange();
    }

    /**
     * Install old-search-win and newer-search-win as ONE decision. A slow worker
     * cannot resurrect a stale cache after invalidation, nor can an older valid
     * result overwrite an already-published newer valid result.
     */
    private boolean renviRiaInstallPublished(AsyncSearchCoordinator coordinator, long generation,
                                              List<IElement<?>> elements) {
        final java.util.concurrent.locks.ReentrantLock lock = renviRiaInstallLock();
        lock.lock();
        try {
            // The same two checks run again while holding the install lock, because another
            // install may have finished since renviRiaPublishList checked.
            synchronized (this) {
                if (this.ingredientListCached != null && this.renviRiaPublishedGeneration > generation) {
                    return false;
                }
                if (this.ingredientListCached != null && !coordinator.isCurrent(generation)) {
                    return false;
                }
            }

            // Warm the list before exposing it.
            renviRiaWarm(elements);

            synchronized (this) {
                this.ingredientListCached = elements;
                this.renviRiaWarmed = elements;
                // The published generation only grows. An accepted result whose number is lower,
                // which is possible on the first install, does not lower it.
                if (generation > this.renviRiaPublishedGeneration) {
                    this.renviRiaPublishedGeneration = generation;
                }
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * An invalidation that keeps the current element list: rewarm that list on the
     * executor, coalescing repeated requests into one running loop.
     */
    private void renviRiaQueueRewarm(@org.jetbrains.annotations.Nullable List<IElement<?>> keep) {
        // With no cached list there is nothing to rewarm.
        if (keep == null) {
            return;
        }
        synchronized (this) {
            // The target is always replaced, even when a loop is already queued, so the running
            // loop warms the newest list.
            this.renviRiaRewarmTarget = keep;
            if (this.renviRiaRewarmQueued) {
                return;
            }
            this.renviRiaRewarmQueued = true;
        }
        AsyncPluginSupport.getExecutor().execute(this::renviRiaRewarmLoop);
    }

    /**
     * The loop drains the target, rewarms it only if it is still the cached list, and exits only
     * when no new target arrived. For example, requests for lists A then B during one warm leave
     * target B, so the loop runs once more for B.
     */
    private void renviRiaRewarmLoop() {
        for (;;) {
            List<IElement<?>> target;
            synchronized (this) {
                target = this.renviRiaRewarmTarget;
                this.renviRiaRewarmTarget = null;
            }
            if (target != null) {
                boolean stillCurrent;
                synchronized (this) {
                    stillCurrent = this.ingredientListCached == target;
                }
                if (stillCurrent) {
                    renviRiaInstallRewarm(target);
                }
            }
            // The check and the clearing of the queued flag share one lock with
            // renviRiaQueueRewarm, so a request made just before exit is never stranded.
            synchronized (this) {
                if (this.renviRiaRewarmTarget != null) {
                    continue;
                }
                this.renviRiaRewarmQueued = false;
                return;
            }
        }
    }

    private void renviRiaInstallRewarm(List<IElement<?>> elements) {
        final java.util.concurrent.locks.ReentrantLock lock = renviRiaInstallLock();
        lock.lock();
        try {
            synchronized (this) {
                // A list replaced since the request is not warmed; the check repeats under the
                // install lock because a publish may have happened in between.
                if (this.ingredientListCached != elements) {
                    return;
                }
            }
            renviRiaWarm(elements);
            synchronized (this) {
                // renviRiaWarmed is set only if the list is still cached after warming, so a list
                // replaced during warming is not exposed.
                if (this.ingredientListCached == elements) {
                    this.renviRiaWarmed = elements;
                }
            }
        } catch (RuntimeException e) {
            org.apache.logging.log4j.LogManager.getLogger(IngredientFilterMixin.class)
                    .warn("JEI Async: could not warm the ingredient list", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Call {@code getElements()} while this thread is redirected to the given list,
     * so the list is served through the same path before it is published.
     */
    private void renviRiaWarm(List<IElement<?>> elements) {
        // The thread-local is set for this thread only; other threads calling getElements at the
        // same time are not redirected.
        ThreadLocal<List<IElement<?>>> local = renviRiaWarmThread();
        local.set(elements);
        try {
            getElements();
        } finally {
            // It is removed in finally so the thread does not stay redirected if getElements
            // throws.
            local.remove();
        }
    }

    private List<IElement<?>> renviRiaWarmingPeek() {
        // The field is read without locking; a null ThreadLocal means no warming has ever run, so
        // nothing is redirected.
        ThreadLocal<List<IElement<?>>> local = this.renviRiaWarmThread;
        return local == null ? null : local.get();
    }

    private java.util.concurrent.locks.ReentrantLock renviRiaInstallLock() {
        synchronized (this) {
            // Created lazily under the monitor so both install paths use the same lock object.
            if (this.renviRiaInstallLock == null) {
                this.renviRiaInstallLock = new java.util.concurrent.locks.ReentrantLock();
            }
            return this.renviRiaInstallLock;
        }
    }

    private ThreadLocal<List<IElement<?>>> renviRiaWarmThread() {
        synchronized (this) {
            // Created lazily under the monitor so renviRiaWarm and renviRiaWarmingPeek share one
            // ThreadLocal.
            if (this.renviRiaWarmThread == null) {
                this.renviRiaWarmThread = new ThreadLocal<>();
            }
            return this.renviRiaWarmThread;
        }
    }

    private static boolean renviRiaOnRenderThread() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        // This is true only when the Minecraft instance exists and its m_18695_() returns true.
        return minecraft != null && minecraft.m_18695_();
    }

    /**
     * Worker body: filter and sort against the given snapshots. With no search tokens every
     * ingredient is streamed in parallel; otherwise the per-group results are merged.
     */
    private static List<ITypedIngredient<?>> renviRiaCompute(
            IElementSearch search,
            Comparator<IListElement<?>> comparator,
            ElementPrefixParser parser,
            String filterText
    ) {
        // The text is tokenized and split into groups. Each group is parsed into search and
        // exclusion tokens, and groups that parse to nothing are dropped.
        final List<FilterWork.Tokens> searchTokens = SearchTokenizer.splitByOperators(SearchTokenizer.tokenize(filterText))
                .stream()
                .map(tokens -> renviRiaParseTokens(parser, tokens))
                .filter(s -> !s.isEmpty())
                .toList();

        final java.util.stream.Stream<IListElement<?>> elementStream;
        // With no usable groups every ingredient is a candidate, streamed in parallel.
        if (searchTokens.isEmpty()) {
            elementStream = search.getAllIngredients().parallelStream();
        } else {
            // Group results are unioned. Example: groups giving {x, y} and {y, z} stream x, y, y,
            // z, and distinct leaves x, y, z before the visibility filter and sort.
            elementStream = searchTokens.stream()
                    .map(s -> renviRiaSearchResults(search, s))
                    .flatMap(Collection::stream)
                    .distinct();
        }

        // Hidden elements are removed after the search, then the comparator sets the order before
        // the elements are mapped to typed ingredients.
        return elementStream
                .filter(IListElement::isVisible)
                .sorted(comparator)
                .<ITypedIngredient<?>>map(IListElement::getTypedIngredient)
                .toList();
    }

    private static FilterWork.Tokens renviRiaParseTokens(ElementPrefixParser parser, List<Token> tokens) {
        List<ElementPrefixParser.TokenInfo> toSearch = new java.util.ArrayList<>();
        List<ElementPrefixParser.TokenInfo> toRemove = new java.util.ArrayList<>();
        for (Token token : tokens) {
            // Empty tokens are skipped, and tokens the parser rejects add nothing.
            if (token.isEmpty()) continue;
            parser.parseToken(token.text()).ifPresent(result -> {
                if (token.exclusion()) toRemove.add(result);
                else toSearch.add(result);
            });
        }
        return new FilterWork.Tokens(toSearch, toRemove);
    }

    private static Set<IListElement<?>> renviRiaSearchResults(
            IElementSearch search, FilterWork.Tokens searchTokens
    ) {
        // One result set is collected per search token; the sets are intersected below.
        List<Set<IListElement<?>>> resultsPerToken = searchTokens.toSearch()
                .stream()
                .map(search::getSearchResults)
                .toList();

        Set<IListElement<?>> results = renviRiaIntersection(resultsPerToken);
        // A group with only exclusions starts from every ingredient. Example: one exclusion
        // matching 3 of 100 ingredients yields 97.
        if (searchTokens.toSearch().isEmpty() && !searchTokens.toRemove().isEmpty()) {
            results.addAll(search.getAllIngredients());
        }
        // Subtraction stops once nothing is left, which saves lookups for the remaining
        // exclusions.
        if (!results.isEmpty() && !searchTokens.toRemove().isEmpty()) {
            for (ElementPrefixParser.TokenInfo tokenInfo : searchTokens.toRemove()) {
                Set<IListElement<?>> toSubtract = search.getSearchResults(tokenInfo);
                results.removeAll(toSubtract);
                if (results.isEmpty()) break;
            }
        }
        return results;
    }

    private static <T> Set<T> renviRiaIntersection(List<Set<T>> sets) {
        // With no sets, an empty set is chosen and the result is empty. Otherwise the smallest set
        // seeds the result, so the copy and each retainAll scan the fewest elements. Example:
        // sizes 50, 3, 10 start from the 3-element set.
        @Nullable Set<T> smallestSet = sets.stream().min(Comparator.comparing(Set::size)).orElseGet(Set::of);
        // The result set uses identity, is mutable, and is separate from the input sets, so
        // callers may add to or remove from it.
        Set<T> results = Collections.newSetFromMap(new IdentityHashMap<>());
        results.addAll(smallestSet);
        for (Set<T> set : sets) {
            // The seed set is skipped by reference; a second set equal to it is still applied,
            // with no effect.
            if (set == smallestSet) continue;
            if (results.retainAll(set)) {
                // Once the intersection is empty no later set can refill it, so the loop stops.
                if (results.isEmpty()) break;
            }
        }
        return results;
    }
}
