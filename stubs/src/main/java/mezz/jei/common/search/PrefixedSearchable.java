// Stand-in for JEI's PrefixedSearchable: the search storage built for one prefix.
package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;
import mezz.jei.common.config.SearchMode;

public class PrefixedSearchable<T, U> implements ISearchable<U> {
    private final ISearchStorage<U> searchStorage;
    private final PrefixInfo<T, U> prefixInfo;

    public PrefixedSearchable(ISearchStorage<U> searchStorage, PrefixInfo<T, U> prefixInfo) {
        this.searchStorage = searchStorage;
        this.prefixInfo = prefixInfo;
    }

    public ISearchStorage<U> getSearchStorage() {
        return searchStorage;
    }

    public PrefixInfo<T, U> getPrefixInfo() {
        return prefixInfo;
    }

    @Override
    public void getSearchResults(String token, Consumer<Collection<U>> resultsConsumer) {
        searchStorage.getSearchResults(token, resultsConsumer);
    }

    @Override
    public void getAllElements(Consumer<Collection<U>> resultsConsumer) {
        searchStorage.getAllElements(resultsConsumer);
    }

    @Override
    public SearchMode getMode() {
        return prefixInfo.getMode();
    }
}
