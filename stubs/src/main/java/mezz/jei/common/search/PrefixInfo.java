// Stand-in for JEI's PrefixInfo: a search prefix (e.g. '@' for mod names), its mode, strings and storage.
package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.SearchMode;

public class PrefixInfo<T, U> {
    private final char firstChar;
    private final Supplier<SearchMode> modeGetter;
    private final Function<T, Collection<String>> stringsGetter;
    private final ISearchStorageBuilderFactory storageBuilderFactory;

    public PrefixInfo(char firstChar, Supplier<SearchMode> modeGetter, Function<T, Collection<String>> stringsGetter, ISearchStorageBuilderFactory storageBuilderFactory) {
        this.firstChar = firstChar;
        this.modeGetter = modeGetter;
        this.stringsGetter = stringsGetter;
        this.storageBuilderFactory = storageBuilderFactory;
    }

    public char getFirstChar() {
        return firstChar;
    }

    public SearchMode getMode() {
        return modeGetter.get();
    }

    public Collection<String> getStrings(T element) {
        return stringsGetter.apply(element);
    }

    public ISearchStorageBuilder<U> createStorageBuilder() {
        return storageBuilderFactory.createSearchStorageBuilder();
    }

    @Override
    public String toString() {
        return "PrefixInfo{" + firstChar + "}";
    }
}
