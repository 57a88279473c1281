// Stand-in for JEI's MultiMap: a map from key to a collection of values.
package mezz.jei.common.collect;

import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

public class MultiMap<K, V, T extends Collection<V>> {
    protected Map<K, T> map;
    private Function<K, T> collectionMappingFunction;

    public MultiMap(Supplier<T> collectionSupplier) {
        this(new HashMap<>(), collectionSupplier);
    }

    public MultiMap(Map<K, T> map, Supplier<T> collectionSupplier) {
        this.map = map;
        this.collectionMappingFunction = key -> collectionSupplier.get();
    }

    public Collection<V> get(K key) {
        T values = map.get(key);
        return values == null ? Collections.emptyList() : Collections.unmodifiableCollection(values);
    }

    public boolean put(K key, V value) {
        return map.computeIfAbsent(key, collectionMappingFunction).add(value);
    }

    public boolean putAll(K key, Collection<V> values) {
        return map.computeIfAbsent(key, collectionMappingFunction).addAll(values);
    }

    public boolean remove(K key, V value) {
        T values = map.get(key);
        return values != null && values.remove(value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean contains(K key, V value) {
        T values = map.get(key);
        return values != null && values.contains(value);
    }

    public Collection<V> allValues() {
        List<V> all = new ArrayList<>();
        for (T values : map.values()) {
            all.addAll(values);
        }
        return all;
    }

    public void clear() {
        map.clear();
    }

    public ImmutableMultimap<K, V> toImmutable() {
        ImmutableMultimap.Builder<K, V> builder = ImmutableMultimap.builder();
        map.forEach(builder::putAll);
        return builder.build();
    }

    public Set<Map.Entry<K, T>> entrySet() {
        return map.entrySet();
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
