package dev.renviria;

import java.util.Comparator;
import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.IElementSearch;

/**
 * Results that the ingredient filter's off-thread work hands back to the thread that publishes them.
 */
public final class FilterWork {

    private FilterWork() {}

    /** A rebuilt search index with the sort order and element infos it was built from. */
    public record Index(Comparator<IListElement<?>> comparator, IElementSearch search,
                        List<IListElementInfo<?>> elementInfos, long elapsedMillis) {}

    /** A filtered, sorted ingredient list. */
    public record Filtered(List<ITypedIngredient<?>> ingredients, long elapsedMillis) {}

    /** One {@code |} alternative of a query: the tokens to match and the {@code -} tokens to exclude. */
    public record Tokens(List<ElementPrefixParser.TokenInfo> toSearch, List<ElementPrefixParser.TokenInfo> toRemove) {
        public boolean isEmpty() {
            return toSearch.isEmpty() && toRemove.isEmpty();
        }
    }
}
