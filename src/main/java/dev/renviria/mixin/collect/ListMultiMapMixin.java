package dev.renviria.mixin.collect;

import com.google.common.collect.ImmutableListMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import mezz.jei.common.collect.ListMultiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Locks {@link ListMultiMap}'s reads the same way {@link MultiMapMixin} does: the backing map is
 * held only long enough to fetch a bucket, and each bucket list is read under its own monitor.
 */
@Mixin(value = ListMultiMap.class, remap = false)
public abstract class ListMultiMapMixin<K, V> {

    @Overwrite
    public List<V> get(K key) {
        Map<K, List<V>> map = renviRiaMap();
        List<V> bucket;
        // The map monitor is released before the bucket's is taken. Where both are held, as in
        // toImmutable, the order is always map then bucket; reversing it elsewhere could deadlock.
        synchronized (map) {
            bucket = map.get(key);
        }
        if (bucket == null) {
            return Collections.emptyList();
        }
        synchronized (bucket) {
            // The caller gets a copy, and a missing key gives an empty immutable list.
            return List.copyOf(bucket);
        }
    }

    @Overwrite
    public ImmutableListMultimap<K, V> toImmutable() {
        Map<K, List<V>> map = renviRiaMap();
        ImmutableListMultimap.Builder<K, V> builder = ImmutableListMultimap.builder();
        synchronized (map) {
            map.forEach((key, bucket) -> {
                synchronized (bucket) {
                    builder.putAll(key, bucket);
                }
            });
        }
        return builder.build();
    }

    private Map<K, List<V>> renviRiaMap() {
        // The accessor cast succeeds only on MultiMap instances, and this lets the code lock the
        // same map object MultiMapMixin locks.
        return (Map<K, List<V>>) ((MultiMapAccessor) this).renviRiaBackingMap();
    }
}
