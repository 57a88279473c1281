/*
 * Replaces MultiMap's operations with two levels of locking: the backing map's monitor guards
 * lookups and bucket creation, and each bucket's monitor guards its elements. Locks are taken map
 * first, then bucket, and never the reverse. allValues and toImmutable hold the map lock while
 * visiting each bucket in turn. Every other method releases it before touching a bucket. In this
 * class, new buckets are created only by renviRiaCollectionFor, through collectionMappingFunction.
 * remove leaves emptied buckets in the map.
 */
package dev.renviria.mixin.collect;

import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import mezz.jei.common.collect.MultiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * {@link MultiMap} keeps its buckets in a plain, non-thread-safe map. Each operation locks the map
 * only long enough to fetch or change an entry, each bucket is accessed under its own monitor, and
 * every returned collection is a copy.
 */
@Mixin(value = MultiMap.class, remap = false)
public abstract class MultiMapMixin<K extends Object, V extends Object, T extends Collection<V>> {

    @Shadow protected Map<K, T> map;
    /**
     * Builds a new empty bucket for a key; here it is called only inside computeIfAbsent while the
     * map monitor is held.
     */
    @Shadow private Function<K, T> collectionMappingFunction;

    /**
     * Applied to every newly created bucket; returns it unchanged.
     */
    private T renviRiaWrap(final T collection) {
        return collection;
    }

    /**
     * {@code map.computeIfAbsent(key, __ -> mappingFunction.apply(__))} under the map's monitor.
     */
    private T renviRiaCollectionFor(K key) {
        synchronized (this.map) {
            // The lambda applies the mapping function to key rather than to its own argument, and
            // both are the same key that was passed to computeIfAbsent.
            return this.map.computeIfAbsent(key, __ -> this.renviRiaWrap(this.collectionMappingFunction.apply(key)));
        }
    }

    @Overwrite
    public Collection<V> get(K key) {
        Collection<V> result;
        synchronized (this.map) {
            result = this.map.get(key);
        }
        if (result == null) {
            return Collections.emptyList();
        }
        synchronized (result) {
            // Copying under the bucket's monitor keeps a concurrent put from changing the bucket
            // during the copy; the caller gets an unmodifiable list.
            return List.copyOf(result);
        }
    }

    @Overwrite
    public boolean put(K key, V ingredient) {
        T values = this.renviRiaCollectionFor(key);
        synchronized (values) {
            // The bucket is fetched or created under the map lock, then written under its own
            // lock. The result is whatever the bucket's add returns, for example false for a
            // duplicate in a set-backed bucket.
            return values.add(ingredient);
        }
    }

    @Overwrite
    public boolean putAll(K key, Collection<V> ingredients) {
        T values = this.renviRiaCollectionFor(key);
        synchronized (values) {
            return values.addAll(ingredients);
        }
    }

    @Overwrite
    public boolean remove(K key, V ingredient) {
        Collection<V> values;
        synchronized (this.map) {
            values = this.map.get(key);
        }
        if (values == null) {
            // An absent key reports nothing removed, and a bucket emptied by this call stays in
            // the map.
            return false;
        }
        synchronized (values) {
            return values.remove(ingredient);
        }
    }

    @Overwrite
    public boolean containsKey(K key) {
        synchronized (this.map) {
            return this.map.containsKey(key);
        }
    }

    @Overwrite
    public boolean contains(K key, V value) {
        Collection<V> values;
        synchronized (this.map) {
            values = this.map.get(key);
        }
        if (values == null) {
            return false;
        }
        synchronized (values) {
            return values.contains(value);
        }
    }

    @Overwrite
    public Collection<V> allValues() {
        List<V> copy = new ArrayList<>();
        synchronized (this.map) {
            // The map lock is held for the whole walk, so no bucket is added or dropped midway;
            // the result is a fresh mutable list in map iteration order.
            for (Collection<V> values : this.map.values()) {
                synchronized (values) {
                    copy.addAll(values);
                }
            }
        }
        return copy;
    }

    @Overwrite
    public void clear() {
        synchronized (this.map) {
            this.map.clear();
        }
    }

    @Overwrite
    public ImmutableMultimap<K, V> toImmutable() {
        ImmutableMultimap.Builder<K, V> builder = ImmutableMultimap.builder();
        synchronized (this.map) {
            this.map.forEach((key, values) -> {
                synchronized (values) {
                    builder.putAll(key, values);
                }
            });
        }
        return builder.build();
    }

    @Overwrite
    public Set<Map.Entry<K, T>> entrySet() {
        synchronized (this.map) {
            // The set is a copy, but its entries refer to the live bucket collections, not to
            // copies of them.
            return Set.copyOf(this.map.entrySet());
        }
    }

    @Overwrite
    public Set<K> keySet() {
        synchronized (this.map) {
            return Set.copyOf(this.map.keySet());
        }
    }
}
