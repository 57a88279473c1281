package dev.renviria.mixin.collect;

import com.google.common.collect.ImmutableSetMultimap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.common.collect.SetMultiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Locks the backing map and each value set while reading, so lookups return
 * snapshot copies and {@code toImmutable} sees consistent value sets even when
 * the multimap is used from several threads.
 */
@Mixin(value = SetMultiMap.class, remap = false)
@SuppressWarnings("OverwriteAuthor")
public abstract class SetMultiMapMixin<K, V> {

    @Overwrite
    public Set<V> get(K key) {
        Map<K, Set<V>> map = renviRiaMap();
        Set<V> collection;
        // Only the lookup holds the map lock; the value set is locked on its own afterwards.
        // Writers must lock each set too for the copy to be consistent.
        synchronized (map) {
            collection = map.get(key);
        }
        if (collection != null) {
            synchronized (collection) {
                // Callers get a copy, not a live view. Set.copyOf also rejects null elements.
                return Set.copyOf(collection);
            }
        }
        return Collections.emptySet();
    }

    @Overwrite
    public ImmutableSetMultimap<K, V> toImmutable() {
        Map<K, Set<V>> map = renviRiaMap();
        ImmutableSetMultimap.Builder<K, V> builder = ImmutableSetMultimap.builder();
        // Locks are taken map first, then each set. Other code holding both must use the same
        // order.
        synchronized (map) {
            map.forEach((k, collection) -> {
                synchronized (collection) {
                    builder.putAll(k, collection);
                }
            });
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private Map<K, Set<V>> renviRiaMap() {
        return (Map<K, Set<V>>) ((MultiMapAccessor) this).renviRiaBackingMap();
    }
}
