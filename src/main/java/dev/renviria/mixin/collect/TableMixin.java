/*
 * Replaces Table's factories and accessors so that its two-level row and column map can be shared
 * between threads. The outer map is a synchronizedMap, and each row created by getRow is wrapped
 * in its own synchronizedMap. Single-cell operations lock only the row they touch. toImmutable
 * holds the outer monitor first and then each row monitor in turn.
 */
package dev.renviria.mixin.collect;

import com.google.common.collect.ImmutableTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.common.collect.Table;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = Table.class, remap = false)
@SuppressWarnings("OverwriteAuthor")
public abstract class TableMixin<R, C, V> {

    @Shadow private Map<R, Map<C, V>> table;
    @Shadow private Function<R, Map<C, V>> rowMappingFunction;

    @Overwrite
    public static <R, C, V> Table<R, C, V> hashBasedTable() {
        // HashMap::new is the row factory whose plain map getRow wraps when a row is first
        // created.
        return new Table<>(Collections.synchronizedMap(new HashMap<>()), HashMap::new);
    }

    @Overwrite
    public static <R, C, V> Table<R, C, V> identityHashBasedTable() {
        return new Table<>(Collections.synchronizedMap(new IdentityHashMap<>()), IdentityHashMap::new);
    }

    @Overwrite
    public Map<C, V> getRow(R rowKey) {
        // computeIfAbsent on a synchronizedMap runs under the outer monitor, so two threads asking
        // for the same new row receive the same wrapped row.
        return table.computeIfAbsent(rowKey, k -> Collections.synchronizedMap(rowMappingFunction.apply(k)));
    }

    @Overwrite
    public @Nullable V get(R rowKey, C colKey) {
        Map<C, V> row = getRow(rowKey);
        synchronized (row) {
            return row.get(colKey);
        }
    }

    @Overwrite
    public V computeIfAbsent(R rowKey, C colKey, Supplier<V> defaultValue) {
        Map<C, V> row = getRow(rowKey);
        synchronized (row) {
            // The supplier runs while the row monitor is held, so it is called at most once for
            // each missing cell.
            return row.computeIfAbsent(colKey, key -> defaultValue.get());
        }
    }

    @Overwrite
    public @Nullable V put(R rowKey, C colKey, V value) {
        Map<C, V> row = getRow(rowKey);
        synchronized (row) {
            return row.put(colKey, value);
        }
    }

    @Overwrite
    public boolean contains(R rowKey, C colKey) {
        // This reads table.get rather than getRow, so asking about a missing row returns false
        // without creating an empty row.
        Map<C, V> map = this.table.get(rowKey);
        if (map == null) {
            return false;
        }
        synchronized (map) {
            return map.containsKey(colKey);
        }
    }

    // Holds the table monitor so clearing cannot interleave with a snapshot in toImmutable.
    @Overwrite
    public void clear() {
        synchronized (table) {
            table.clear();
        }
    }

    @Overwrite
    public ImmutableTable<R, C, V> toImmutable() {
        ImmutableTable.Builder<R, C, V> builder = ImmutableTable.builder();
        // Iterating a synchronizedMap's entrySet needs the map's monitor held by hand. Locking
        // each row as well stops puts into that row while it is being copied.
        synchronized (table) {
            for (Map.Entry<R, Map<C, V>> entry : table.entrySet()) {
                R rowKey = entry.getKey();
                Map<C, V> row = entry.getValue();
                synchronized (row) {
                    for (Map.Entry<C, V> rowEntry : row.entrySet()) {
                        builder.put(rowKey, rowEntry.getKey(), rowEntry.getValue());
                    }
                }
            }
        }
        return builder.build();
    }
}
