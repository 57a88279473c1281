// Stand-in for JEI's ElementSearch: indexes ingredient list elements by uid and, per search prefix, by their strings.
package mezz.jei.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.search.CombinedSearchables;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

public class ElementSearch implements IElementSearch {
    private Map<Object, IListElement<?>> allElements = new HashMap<>();
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix;
    private CombinedSearchables<IListElement<?>> combinedSearchables = new CombinedSearchables<>();
    private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>,
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables = new HashMap<>();
    private ElementPrefixParser elementPrefixParser;

    public ElementSearch(ElementPrefixParser elementPrefixParser, Collection<IListElementInfo<?>> elementInfos,
                         IIngredientManager ingredientManager) {
        this.elementPrefixParser = elementPrefixParser;
        this.noPrefix = elementPrefixParser.noPrefix();
        for (IListElementInfo<?> info : elementInfos) {
            allElements.put(uidOf(info.getElement(), ingredientManager), info.getElement());
        }
        rebuildSearchIndexes(EnumSet.allOf(ElementSearchIndex.class), elementInfos);
    }

    private static <V> Object uidOf(IListElement<V> element, IIngredientManager ingredientManager) {
        ITypedIngredient<V> typed = element.getTypedIngredient();
        return ingredientManager.getIngredientHelper(typed.getType()).getUid(typed, UidContext.Ingredient);
    }

    @Override
    public <V> void add(IListElementInfo<V> info, IIngredientManager ingredientManager) {
        IListElement<V> element = info.getElement();
        allElements.put(uidOf(element, ingredientManager), element);
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : prefixedSearchables.values()) {
            for (String string : searchable.getPrefixInfo().getStrings(info)) {
                putIfNotBlank(searchable.getSearchStorage(), string, element);
            }
        }
    }

    private static <T> void putIfNotBlank(ISearchStorage<T> storage, String key, T value) {
        String trimmed = key.trim();
        if (!trimmed.isEmpty()) {
            storage.put(trimmed, value);
        }
    }

    @Override
    public void update(Collection<IListElementInfo<?>> modifiedElementInfos, Set<ElementSearchIndex> rebuildingIndexes,
                       Collection<IListElementInfo<?>> elementInfos) {
        Set<ElementSearchIndex> newIndexes = EnumSet.noneOf(ElementSearchIndex.class);
        newIndexes.addAll(rebuildingIndexes);
        if (!modifiedElementInfos.isEmpty()) {
            updateExistingIndexes(modifiedElementInfos, newIndexes);
        }
        for (ElementSearchIndex searchIndex : newIndexes) {
            rebuildSearchIndex(searchIndex, elementInfos);
        }
        updateCombinedSearchables();
    }

    /** Storages cannot drop the old strings of a modified element, so every built index is rebuilt. */
    private void updateExistingIndexes(Collection<IListElementInfo<?>> modifiedElementInfos,
                                       Set<ElementSearchIndex> newIndexes) {
        for (ElementSearchIndex searchIndex : ElementSearchIndex.values()) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = elementPrefixParser.getPrefixInfo(searchIndex);
            if (prefixInfo != null && prefixedSearchables.containsKey(prefixInfo)) {
                newIndexes.add(searchIndex);
            }
        }
    }

    @Override
    public void rebuildSearchIndexes(Set<ElementSearchIndex> searchIndexes, Collection<IListElementInfo<?>> elementInfos) {
        for (ElementSearchIndex searchIndex : searchIndexes) {
            rebuildSearchIndex(searchIndex, elementInfos);
        }
        updateCombinedSearchables();
    }

    private void rebuildSearchIndex(ElementSearchIndex searchIndex, Collection<IListElementInfo<?>> elementInfos) {
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = elementPrefixParser.getPrefixInfo(searchIndex);
        if (prefixInfo == null) {
            return;
        }
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = createSearchable(prefixInfo, elementInfos);
        prefixedSearchables.put(prefixInfo, searchable);
    }

    private static PrefixedSearchable<IListElementInfo<?>, IListElement<?>> createSearchable(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo, Collection<IListElementInfo<?>> elementInfos) {
        ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
        for (IListElementInfo<?> info : elementInfos) {
            for (String string : prefixInfo.getStrings(info)) {
                String trimmed = string.trim();
                if (!trimmed.isEmpty()) {
                    builder.put(trimmed, info.getElement());
                }
            }
        }
        return new PrefixedSearchable<>(builder.build(), prefixInfo);
    }

    private void updateCombinedSearchables() {
        CombinedSearchables<IListElement<?>> combined = new CombinedSearchables<>();
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : prefixedSearchables.values()) {
            combined.addSearchable(searchable);
        }
        this.combinedSearchables = combined;
    }

    @Override
    public Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo) {
        String token = tokenInfo.token();
        if (token.isEmpty()) {
            return Set.of();
        }
        Set<IListElement<?>> results = Collections.newSetFromMap(new IdentityHashMap<>());
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = tokenInfo.prefixInfo();
        if (prefixInfo == noPrefix) {
            combinedSearchables.getSearchResults(token, results::addAll);
            return results;
        }
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = prefixedSearchables.get(prefixInfo);
        if (searchable != null && searchable.getMode() != SearchMode.DISABLED) {
            searchable.getSearchResults(token, results::addAll);
        }
        return results;
    }

    @Override
    public Collection<IListElement<?>> getAllIngredients() {
        return new ArrayList<>(allElements.values());
    }

    @Override
    public <T> Optional<IListElement<T>> findElement(ITypedIngredient<T> typedIngredient, IIngredientHelper<T> ingredientHelper) {
        Object uid = ingredientHelper.getUid(typedIngredient, UidContext.Ingredient);
        @SuppressWarnings("unchecked")
        IListElement<T> element = (IListElement<T>) allElements.get(uid);
        if (element != null && element.getTypedIngredient().getType().equals(typedIngredient.getType())) {
            return Optional.of(element);
        }
        return Optional.empty();
    }
}
