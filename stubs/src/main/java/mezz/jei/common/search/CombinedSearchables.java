// Stand-in for JEI's CombinedSearchables: searches every enabled searchable (a search without prefix).
package mezz.jei.common.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import mezz.jei.common.config.SearchMode;

public class CombinedSearchables<T> implements ISearchable<T> {
    private final List<ISearchable<T>> searchables = new ArrayList<>();

    public void addSearchable(ISearchable<T> searchable) {
        searchables.add(searchable);
    }

    @Override
    public void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer) {
        for (ISearchable<T> searchable : searchables) {
            if (searchable.getMode() == SearchMode.ENABLED) {
                searchable.getSearchResults(token, resultsConsumer);
            }
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> resultsConsumer) {
        for (ISearchable<T> searchable : searchables) {
            if (searchable.getMode() == SearchMode.ENABLED) {
                searchable.getAllElements(resultsConsumer);
            }
        }
    }

    @Override
    public SearchMode getMode() {
        return SearchMode.ENABLED;
    }
}
