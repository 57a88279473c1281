// Stand-in for JEI's IElementSearch: an index of ingredient list elements answering search tokens.
package mezz.jei.gui.search;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

public interface IElementSearch {
    <V> void add(IListElementInfo<V> info, IIngredientManager ingredientManager);

    void update(Collection<IListElementInfo<?>> modifiedElementInfos, Set<ElementSearchIndex> rebuildingIndexes,
                Collection<IListElementInfo<?>> elementInfos);

    void rebuildSearchIndexes(Set<ElementSearchIndex> searchIndexes, Collection<IListElementInfo<?>> elementInfos);

    Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo);

    Collection<IListElement<?>> getAllIngredients();

    <T> Optional<IListElement<T>> findElement(ITypedIngredient<T> typedIngredient, IIngredientHelper<T> ingredientHelper);
}
