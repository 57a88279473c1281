// Stand-in for JEI's SetMultiMap: a MultiMap whose values per key form a set.
package mezz.jei.common.collect;

import com.google.common.collect.ImmutableSetMultimap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public class SetMultiMap<K, V> extends MultiMap<K, V, Set<V>> {
    public SetMultiMap() {
        this(HashSet::new);
    }

    public SetMultiMap(Supplier<Set<V>> collectionSupplier) {
        super(collectionSupplier);
    }

    @Override
    public Set<V> get(K key) {
        Set<V> values = map.get(key);
        return values == null ? Collections.emptySet() : Collections.unmodifiableSet(values);
    }

    @Override
    public ImmutableSetMultimap<K, V> toImmutable() {
        ImmutableSetMultimap.Builder<K, V> builder = ImmutableSetMultimap.builder();
        map.forEach(builder::putAll);
        return builder.build();
    }
}
