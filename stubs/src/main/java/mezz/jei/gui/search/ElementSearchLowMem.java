// Stand-in for JEI's ElementSearchLowMem: the low-memory search, scanning every element's strings per query.
package mezz.jei.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.SearchMode;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

public class ElementSearchLowMem implements IElementSearch {
    private List<IListElementInfo<?>> elementInfoList = new ArrayList<>();
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> noPrefix;

    public ElementSearchLowMem(ElementPrefixParser elementPrefixParser) {
        this.noPrefix = elementPrefixParser.noPrefix();
    }

    private static boolean matches(String word, PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
                                   IListElementInfo<?> info) {
        if (prefix.getMode() == SearchMode.DISABLED) {
            return false;
        }
        for (String string : prefix.getStrings(info)) {
            if (string.contains(word)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo) {
        String word = tokenInfo.token();
        if (word.isEmpty()) {
            return Set.of();
        }
        Set<IListElement<?>> results = new LinkedHashSet<>();
        for (IListElementInfo<?> info : elementInfoList) {
            if (matches(word, tokenInfo.prefixInfo(), info)) {
                results.add(info.getElement());
            }
        }
        return results;
    }

    @Override
    public <V> void add(IListElementInfo<V> info, IIngredientManager ingredientManager) {
        elementInfoList.add(info);
    }

    @Override
    public void update(Collection<IListElementInfo<?>> modifiedElementInfos, Set<ElementSearchIndex> rebuildingIndexes,
                       Collection<IListElementInfo<?>> elementInfos) {
        synchronized (elementInfoList) {
            for (IListElementInfo<?> modified : modifiedElementInfos) {
                for (int i = 0; i < elementInfoList.size(); i++) {
                    if (elementInfoList.get(i).getElement() == modified.getElement()) {
                        elementInfoList.set(i, modified);
                    }
                }
            }
        }
    }

    @Override
    public void rebuildSearchIndexes(Set<ElementSearchIndex> searchIndexes, Collection<IListElementInfo<?>> elementInfos) {
        if (searchIndexes.contains(ElementSearchIndex.UNPREFIXED)) {
            elementInfoList.clear();
            elementInfoList.addAll(elementInfos);
        }
    }

    @Override
    public List<IListElement<?>> getAllIngredients() {
        List<IListElement<?>> elements = new ArrayList<>(elementInfoList.size());
        for (IListElementInfo<?> info : elementInfoList) {
            elements.add(info.getElement());
        }
        return elements;
    }

    @Override
    public <V> Optional<IListElement<V>> findElement(ITypedIngredient<V> typedIngredient, IIngredientHelper<V> ingredientHelper) {
        Object uid = ingredientHelper.getUid(typedIngredient, UidContext.Ingredient);
        for (IListElementInfo<?> info : elementInfoList) {
            ITypedIngredient<?> candidate = info.getTypedIngredient();
            if (candidate.getType() == typedIngredient.getType()) {
                @SuppressWarnings("unchecked")
                IListElement<V> element = (IListElement<V>) info.getElement();
                if (uid.equals(ingredientHelper.getUid(element.getTypedIngredient(), UidContext.Ingredient))) {
                    return Optional.of(element);
                }
            }
        }
        return Optional.empty();
    }
}
