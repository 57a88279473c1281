// Stand-in for JEI's ISearchStorage: maps search strings to values and answers token lookups.
package mezz.jei.api.search;

import java.util.Collection;
import java.util.function.Consumer;

public interface ISearchStorage<T> {
    void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer);

    void getAllElements(Consumer<Collection<T>> resultsConsumer);

    void put(String key, T value);

    default boolean supportsDeletion() {
        return false;
    }

    default boolean removeAll(T value) {
        return false;
    }

    String statistics();
}
