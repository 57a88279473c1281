// Stand-in for JEI's ISearchable: a searchable set of values with a search mode.
package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Consumer;

import mezz.jei.common.config.SearchMode;

public interface ISearchable<T> {
    void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer);

    void getAllElements(Consumer<Collection<T>> resultsConsumer);

    SearchMode getMode();
}
