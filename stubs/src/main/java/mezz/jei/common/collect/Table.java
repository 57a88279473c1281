// Stand-in for JEI's Table: a map of rows, each row a map from column to value.
package mezz.jei.common.collect;

import com.google.common.collect.ImmutableTable;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class Table<R, C, V> {
    private Map<R, Map<C, V>> table;
    private Function<R, Map<C, V>> rowMappingFunction;

    public static <R, C, V> Table<R, C, V> hashBasedTable() {
        return new Table<>(new HashMap<>(), HashMap::new);
    }

    public static <R, C, V> Table<R, C, V> identityHashBasedTable() {
        return new Table<>(new IdentityHashMap<>(), IdentityHashMap::new);
    }

    public Table(Map<R, Map<C, V>> table, Supplier<Map<C, V>> rowSupplier) {
        this.table = table;
        this.rowMappingFunction = rowKey -> rowSupplier.get();
    }

    public Map<C, V> getRow(R rowKey) {
        return table.computeIfAbsent(rowKey, rowMappingFunction);
    }

    public @Nullable V get(R rowKey, C colKey) {
        return getRow(rowKey).get(colKey);
    }

    public V computeIfAbsent(R rowKey, C colKey, Supplier<V> defaultValue) {
        return getRow(rowKey).computeIfAbsent(colKey, key -> defaultValue.get());
    }

    public @Nullable V put(R rowKey, C colKey, V value) {
        return getRow(rowKey).put(colKey, value);
    }

    public boolean contains(R rowKey, C colKey) {
        Map<C, V> row = table.get(rowKey);
        return row != null && row.containsKey(colKey);
    }

    public void clear() {
        table.clear();
    }

    public ImmutableTable<R, C, V> toImmutable() {
        ImmutableTable.Builder<R, C, V> builder = ImmutableTable.builder();
        for (Map.Entry<R, Map<C, V>> row : table.entrySet()) {
            for (Map.Entry<C, V> cell : row.getValue().entrySet()) {
                builder.put(row.getKey(), cell.getKey(), cell.getValue());
            }
        }
        return builder.build();
    }
}
