// Stand-in for JEI's IngredientFilter: the ingredient list source; keeps element infos and a search index, and
// serves the visible elements matching the filter text, sorted; follows runtime ingredient and visibility changes.
package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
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
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.elements.IngredientElement;
import mezz.jei.gui.overlay.ingredients.IIngredientGridSource;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.ElementSearchIndex;
import mezz.jei.gui.search.ElementSearchLowMem;
import mezz.jei.gui.search.IElementSearch;
import mezz.jei.gui.search.SearchTokenizer;
import mezz.jei.gui.search.Token;

import org.jetbrains.annotations.Nullable;

public class IngredientFilter implements IIngredientGridSource, IIngredientManager.IIngredientListener,
        IIngredientVisibility.IListener {
    private List<IIngredientGridSource.SourceListChangedListener> listeners = new ArrayList<>();
    private IElementSearch elementSearch;
    private IFilterTextSource filterTextSource;
    private IIngredientManager ingredientManager;
    private IIngredientFilterConfig config;
    private ElementPrefixParser elementPrefixParser;
    private IModIdHelper modIdHelper;
    private Function<List<IListElementInfo<?>>, Comparator<IListElement<?>>> sortIndexUpdater;
    @Nullable
    private List<IElement<?>> ingredientListCached;
    private Map<IListElement<?>, IListElementInfo<?>> elementInfoCache = new IdentityHashMap<>();
    private Set<IListElement<?>> dirtyIngredients = new HashSet<>();
    private Set<ElementSearchIndex> dirtySearchIndexes = EnumSet.noneOf(ElementSearchIndex.class);
    private boolean ingredientAliasesDirty;
    private boolean sortIndexesDirty;
    private long completionRevision;
    private Comparator<IListElement<?>> ingredientComparator;
    private IIngredientVisibility ingredientVisibility;
    private IClientConfig clientConfig;
    private IClientToggleState clientToggleState;

    public IngredientFilter(IFilterTextSource filterTextSource, IClientConfig clientConfig,
                            IIngredientFilterConfig config, IIngredientManager ingredientManager,
                            Function<List<IListElementInfo<?>>, Comparator<IListElement<?>>> sortIndexUpdater,
                            List<IListElementInfo<?>> ingredients, IModIdHelper modIdHelper,
                            IIngredientVisibility ingredientVisibility,
                            IngredientTypeSortingConfig ingredientTypeSortingConfig, IColorHelper colorHelper,
                            ISearchStorageBuilderFactory searchStorageBuilderFactory,
                            IClientToggleState clientToggleState) {
        this.filterTextSource = filterTextSource;
        this.clientConfig = clientConfig;
        this.config = config;
        this.ingredientManager = ingredientManager;
        this.sortIndexUpdater = sortIndexUpdater;
        this.modIdHelper = modIdHelper;
        this.ingredientVisibility = ingredientVisibility;
        this.clientToggleState = clientToggleState;
        this.elementPrefixParser = new ElementPrefixParser(config, colorHelper, searchStorageBuilderFactory);
        this.elementSearch = createSearch(ingredients);
        for (IListElementInfo<?> info : ingredients) {
            updateHiddenState(info.getElement());
            elementInfoCache.put(info.getElement(), info);
        }
        this.ingredientComparator = sortIndexUpdater.apply(ingredients);

        filterTextSource.addListener(filterText -> {
            invalidateCache();
            notifyListenersOfChange();
        });
        ingredientTypeSortingConfig.addListener(this::markSortIndexesDirty);
    }

    private IElementSearch createSearch(List<IListElementInfo<?>> ingredients) {
        if (clientConfig.isLowMemorySlowSearchEnabled()) {
            IElementSearch search = new ElementSearchLowMem(elementPrefixParser);
            search.rebuildSearchIndexes(EnumSet.allOf(ElementSearchIndex.class), ingredients);
            return search;
        }
        return new ElementSearch(elementPrefixParser, ingredients, ingredientManager);
    }

    /** Hidden ingredients stay listed in edit mode, so they can be unhidden. */
    private <V> boolean updateHiddenState(IListElement<V> element) {
        boolean visible = clientToggleState.isEditModeEnabled()
                || ingredientVisibility.isIngredientVisible(element.getTypedIngredient());
        if (element.isVisible() != visible) {
            element.setVisible(visible);
            return true;
        }
        return false;
    }

    private void updateDirtyState() {
        if (ingredientAliasesDirty) {
            for (IListElementInfo<?> info : elementInfoCache.values()) {
                info.refreshIngredientAliases(ingredientManager, config);
            }
            dirtySearchIndexes.add(ElementSearchIndex.NAMES_AND_ALIASES);
            ingredientAliasesDirty = false;
        }
        if (!dirtyIngredients.isEmpty() || !dirtySearchIndexes.isEmpty()) {
            List<IListElementInfo<?>> updated =
                    IngredientListElementFactory.rebuildList(ingredientManager, dirtyIngredients, config, modIdHelper);
            for (IListElementInfo<?> info : updated) {
                elementInfoCache.put(info.getElement(), info);
            }
            elementSearch.update(updated, dirtySearchIndexes, new ArrayList<>(elementInfoCache.values()));
            sortIndexesDirty |= !dirtyIngredients.isEmpty();
            dirtyIngredients.clear();
            dirtySearchIndexes.clear();
            invalidateCache();
        }
        if (sortIndexesDirty) {
            ingredientComparator = sortIndexUpdater.apply(new ArrayList<>(elementInfoCache.values()));
            sortIndexesDirty = false;
            invalidateCache();
        }
    }

    public void rebuildItemFilter() {
        List<IListElementInfo<?>> infos = IngredientListElementFactory.rebuildList(
                ingredientManager, elementSearch.getAllIngredients(), config, modIdHelper);
        this.elementSearch = createSearch(infos);
        elementInfoCache.clear();
        for (IListElementInfo<?> info : infos) {
            elementInfoCache.put(info.getElement(), info);
        }
        this.ingredientComparator = sortIndexUpdater.apply(infos);
        dirtyIngredients.clear();
        dirtySearchIndexes.clear();
        invalidateCache();
        invalidateCandidateCache();
        notifyListenersOfChange();
    }

    public <V> void addIngredient(IListElementInfo<V> elementInfo) {
        IListElement<V> element = elementInfo.getElement();
        updateHiddenState(element);
        elementInfoCache.put(element, elementInfo);
        elementSearch.add(elementInfo, ingredientManager);
        invalidateCache();
        invalidateCandidateCache();
    }

    @Override
    public <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        for (ITypedIngredient<V> ingredient : ingredients) {
            Optional<IListElement<V>> existing = elementSearch.findElement(ingredient, ingredientHelper);
            if (existing.isPresent()) {
                updateHiddenState(existing.get());
            } else {
                IListElementInfo<V> info = ListElementInfo.create(ingredient, ingredientManager, config, modIdHelper);
                if (info != null) {
                    addIngredient(info);
                }
            }
        }
        notifyListenersOfChange();
    }

    public <V> void onIngredientsUpdated(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        boolean changed = false;
        for (ITypedIngredient<V> ingredient : ingredients) {
            Optional<IListElement<V>> match = elementSearch.findElement(ingredient, ingredientHelper);
            if (match.isPresent()) {
                match.get().setTypedIngredient(ingredient);
                changed |= dirtyIngredients.add(match.get());
            }
        }
        if (changed) {
            invalidateCache();
            invalidateCandidateCache();
            notifyListenersOfChange();
        }
    }

    /** Removed ingredients are reported hidden by the blacklist, through {@link #onIngredientVisibilityChanged}. */
    @Override
    public <V> void onIngredientsRemoved(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
    }

    /**
     * In this stub, hiding reaches the list only through this callback, because
     * onIngredientsRemoved above has an empty body. JEI's own IngredientFilter marks each removed
     * ingredient's element as not visible in onIngredientsRemoved itself.
     */
    @Override
    public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
        IIngredientHelper<V> ingredientHelper = ingredientManager.getIngredientHelper(ingredient.getType());
        Optional<IListElement<V>> element = elementSearch.findElement(ingredient, ingredientHelper);
        if (element.isPresent() && updateHiddenState(element.get())) {
            invalidateCache();
            notifyListenersOfChange();
        }
    }

    public void invalidateCache() {
        ingredientListCached = null;
    }

    private void invalidateCandidateCache() {
        completionRevision++;
    }

    private void notifyListenersOfChange() {
        for (IIngredientGridSource.SourceListChangedListener listener : listeners) {
            listener.onSourceListChanged();
        }
    }

    @Override
    public void addSourceListChangedListener(IIngredientGridSource.SourceListChangedListener listener) {
        listeners.add(listener);
    }

    private void markSearchIndexDirty(ElementSearchIndex searchIndex) {
        dirtySearchIndexes.add(searchIndex);
        notifyListenersOfChange();
    }

    private void markSortIndexesDirty() {
        sortIndexesDirty = true;
        notifyListenersOfChange();
    }

    public Collection<IListElementInfo<?>> getAllElementInfos() {
        updateDirtyState();
        return List.copyOf(elementInfoCache.values());
    }

    @Override
    public List<IElement<?>> getElements() {
        updateDirtyState();
        List<IElement<?>> cached = ingredientListCached;
        if (cached == null) {
            cached = filterElements(Translator.toLowercaseWithLocale(filterTextSource.getFilterText()));
            ingredientListCached = cached;
        }
        return cached;
    }

    /** Alternatives split by | are united; within one, words intersect and -words are removed. */
    private List<IElement<?>> filterElements(String filterText) {
        Set<IListElement<?>> matches = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean searched = false;
        for (List<Token> alternative : SearchTokenizer.splitByOperators(SearchTokenizer.tokenize(filterText))) {
            Set<IListElement<?>> results = searchAlternative(alternative);
            if (results != null) {
                matches.addAll(results);
                searched = true;
            }
        }
        Collection<IListElement<?>> elements = searched ? matches : elementSearch.getAllIngredients();
        List<IElement<?>> result = new ArrayList<>();
        elements.stream()
                .filter(IListElement::isVisible)
                .sorted(ingredientComparator)
                .forEach(element -> result.add(new IngredientElement<>(element.getTypedIngredient())));
        return result;
    }

    @Nullable
    private Set<IListElement<?>> searchAlternative(List<Token> tokens) {
        Set<IListElement<?>> results = null;
        List<ElementPrefixParser.TokenInfo> exclusions = new ArrayList<>();
        for (Token token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            Optional<ElementPrefixParser.TokenInfo> info = elementPrefixParser.parseToken(token.text());
            if (info.isEmpty()) {
                continue;
            }
            if (token.exclusion()) {
                exclusions.add(info.get());
            } else if (results == null) {
                results = Collections.newSetFromMap(new IdentityHashMap<>());
                results.addAll(elementSearch.getSearchResults(info.get()));
            } else {
                results.retainAll(elementSearch.getSearchResults(info.get()));
            }
        }
        if (results == null) {
            if (exclusions.isEmpty()) {
                return null;
            }
            results = Collections.newSetFromMap(new IdentityHashMap<>());
            results.addAll(elementSearch.getAllIngredients());
        }
        for (ElementPrefixParser.TokenInfo exclusion : exclusions) {
            results.removeAll(elementSearch.getSearchResults(exclusion));
        }
        return results;
    }
}
