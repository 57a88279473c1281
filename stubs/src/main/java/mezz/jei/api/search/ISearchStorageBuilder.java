// Stand-in for JEI's ISearchStorageBuilder: collects search strings, then builds a storage.
package mezz.jei.api.search;

public interface ISearchStorageBuilder<T> {
    void put(String key, T value);

    ISearchStorage<T> build();
}
