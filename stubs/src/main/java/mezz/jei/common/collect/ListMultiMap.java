// Stand-in for JEI's ListMultiMap: a MultiMap whose values per key form a list.
package mezz.jei.common.collect;

import com.google.common.collect.ImmutableListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class ListMultiMap<K, V> extends MultiMap<K, V, List<V>> {
    public ListMultiMap() {
        this(ArrayList::new);
    }

    public ListMultiMap(Supplier<List<V>> collectionSupplier) {
        super(collectionSupplier);
    }

    @Override
    public List<V> get(K key) {
        List<V> values = map.get(key);
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
    }

    @Override
    public ImmutableListMultimap<K, V> toImmutable() {
        ImmutableListMultimap.Builder<K, V> builder = ImmutableListMultimap.builder();
        map.forEach(builder::putAll);
        return builder.build();
    }
}
