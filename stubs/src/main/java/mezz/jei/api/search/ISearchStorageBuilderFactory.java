// Stand-in for JEI's ISearchStorageBuilderFactory: makes search storage builders.
package mezz.jei.api.search;

public interface ISearchStorageBuilderFactory {
    <T> ISearchStorageBuilder<T> createSearchStorageBuilder();
}
