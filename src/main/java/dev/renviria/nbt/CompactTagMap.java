/*
 * Stores string-keyed Tag entries in one of two modes: an array mode with parallel key and value
 * arrays holding at most eight entries, searched linearly, and a wide mode backed by a HashMap. A
 * put that would add a ninth entry calls promoteAndPut, which moves every entry into the HashMap
 * and nulls the arrays; nothing switches the map back, and each operation tests the wide field
 * first to pick its path. The key, value and entry views read the enclosing map's fields directly,
 * so removing through their array iterators reshapes the same arrays. copyOf and deepCopy choose
 * the mode from the source's size, and deepCopy also duplicates each value.
 */
package dev.renviria.nbt;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.nbt.Tag;

/**
 * Map for NBT compound entries.
 *
 * <p>Up to eight entries are kept in parallel key and value arrays; once more are added the
 * entries move to a {@link HashMap}, which is used from then on.
 */
public final class CompactTagMap implements Map<String, Tag> {
    /**
     * Largest entry count array mode holds; copies of larger sources start wide, and adding a
     * ninth key promotes.
     */
    private static final int MAX = 8;
    /**
     * Set by isOpenHashMap on its first match; volatile so other threads see the cached class, and
     * writing the same class twice is harmless.
     */
    private static volatile Class<?> openHashMapClass;

    /**
     * Only slots below size hold entries and slots past it stay null; this array and values are
     * null once promoted.
     */
    private String[] keys;
    private Tag[] values;
    /**
     * Counts entries only in array mode; it stays 0 after promotion, when size() reads wide
     * instead.
     */
    private int size;
    /**
     * Null until promotion; once set it holds every entry.
     */
    private HashMap<String, Tag> wide;

    /**
     * Starts with one-slot arrays; put grows them by doubling, 1, 2, 4, 8.
     */
    public CompactTagMap() {
        this.keys = new String[1];
        this.values = new Tag[1];
    }

    /**
     * Leaves the arrays null so the factories can install exactly sized ones; the parameter only
     * sets this signature apart.
     */
    private CompactTagMap(int ignored) {
    }

    /**
     * Shallow copy that reuses the source's Tag objects. Twelve entries give a HashMap sized 12 +
     * 6 + 1 = 19; one to eight entries give arrays of exactly that length, so the next put of a
     * new key grows them.
     */
    public static CompactTagMap copyOf(Map<String, Tag> source) {
        int n = source.size();
        CompactTagMap copy = new CompactTagMap(0);
        if (n > MAX) {
            copy.wide = new HashMap<>(hashCapacity(n));
            copy.wide.putAll(source);
            return copy;
        }
        if (n == 0) {
            copy.keys = new String[1];
            copy.values = new Tag[1];
            return copy;
        }
        String[] copiedKeys = new String[n];
        Tag[] copiedValues = new Tag[n];
        int i = 0;
        for (Map.Entry<String, Tag> entry : source.entrySet()) {
            String key = entry.getKey();
            // Null keys are refused because indexOf calls equals on each stored key.
            if (key == null) throw new NullPointerException("compound key");
            copiedKeys[i] = key;
            copiedValues[i] = entry.getValue();
            ++i;
        }
        copy.keys = copiedKeys;
        copy.values = copiedValues;
        copy.size = i;
        return copy;
    }

    /** Matches the fastutil open hash map by class name and caches the class once found. */
    public static boolean isOpenHashMap(Map<?, ?> source) {
        Class<?> sourceType = source.getClass();
        Class<?> openClass = openHashMapClass;
        // After one match is cached, later calls compare class identity and skip the name check.
        if (openClass != null) return sourceType == openClass;
        if ("it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap".equals(sourceType.getName())) {
            openHashMapClass = sourceType;
            return true;
        }
        return false;
    }

    @Override public int size() { return wide != null ? wide.size() : size; }
    @Override public boolean isEmpty() { return size() == 0; }
    @Override public boolean containsKey(Object key) {
        if (wide != null) return wide.containsKey(key);
        return indexOf(key) >= 0;
    }
    @Override public boolean containsValue(Object value) {
        if (wide != null) return wide.containsValue(value);
        Tag[] localValues = values;
        int localSize = size;
        // Objects.equals lets a null argument match a stored null value.
        for (int i = 0; i < localSize; ++i) if (Objects.equals(localValues[i], value)) return true;
        return false;
    }
    @Override public Tag get(Object key) {
        if (wide != null) return wide.get(key);
        int index = indexOf(key);
        return index >= 0 ? values[index] : null;
    }
    @Override public Tag put(String key, Tag value) {
        if (key == null) throw new NullPointerException("compound key");
        if (wide != null) return wide.put(key, value);
        int index = indexOf(key);
        // An existing key is overwritten in place, so neither order nor capacity changes.
        if (index >= 0) {
            Tag old = values[index];
            values[index] = value;
            return old;
        }
        int localSize = size;
        // With eight entries already held, a new key goes to the HashMap instead.
        if (localSize >= MAX) return promoteAndPut(key, value);
        String[] localKeys = keys;
        if (localKeys == null || localSize == localKeys.length) {
            // Doubles capacity up to MAX when the arrays are full: length 2 with size 2 gives 4,
            // length 5 from copyOf with size 5 gives 8.
            int requested = localKeys == null || localKeys.length == 0 ? 1 : Math.min(MAX, localKeys.length << 1);
            // Guarantees at least one free slot for the entry written below.
            if (requested <= localSize) requested = Math.min(MAX, localSize + 1);
            keys = localKeys == null ? new String[requested] : Arrays.copyOf(localKeys, requested);
            // Values grow to the same length so both arrays stay parallel.
            values = values == null ? new Tag[requested] : Arrays.copyOf(values, requested);
            localKeys = keys;
        }
        localKeys[localSize] = key;
        values[localSize] = value;
        size = localSize + 1;
        return null;
    }
    @Override public Tag remove(Object key) {
        if (wide != null) return wide.remove(key);
        int index = indexOf(key);
        // Array-mode removal moves the last entry into the freed slot, so the order of the
        // remaining entries changes.
        return index < 0 ? null : removeAt(index);
    }
    @Override public void putAll(Map<? extends String, ? extends Tag> m) {
        for (Entry<? extends String, ? extends Tag> entry : m.entrySet()) {
            // Each entry goes through put, so a large argument can promote the map partway through
            // the loop.
            put(entry.getKey(), entry.getValue());
        }
    }
    @Override public void clear() {
        if (wide != null) { wide.clear(); return; }
        int localSize = size;
        // Nulling the used slots releases the tags while keeping capacity; a wide map stays wide
        // after clear.
        for (int i = 0; i < localSize; ++i) {
            keys[i] = null;
            values[i] = null;
        }
        size = 0;
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super Tag> action) {
        Objects.requireNonNull(action);
        if (wide != null) {
            wide.forEach(action);
            return;
        }
        int localSize = size;
        String[] localKeys = keys;
        Tag[] localValues = values;
        // Visits slots in array order, which is insertion order until a removal moves the last
        // entry forward.
        for (int i = 0; i < localSize; ++i) action.accept(localKeys[i], localValues[i]);
    }

    /**
     * Each call makes a new view object, but views read the map's live fields rather than a
     * snapshot.
     */
    @Override public Set<String> keySet() { return new KeySet(); }
    @Override public Collection<Tag> values() { return new ValueView(); }
    @Override public Set<Entry<String, Tag>> entrySet() { return new EntrySet(); }

    @Override public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Map<?, ?> map) || map.size() != size()) return false;
        try {
            if (wide != null) return wide.equals(map);
            int localSize = size;
            for (int i = 0; i < localSize; ++i) {
                String key = keys[i];
                Tag value = values[i];
                // A null value matches only when the other map holds the key mapped to null, not
                // when the key is absent.
                if (value == null) {
                    if (map.get(key) != null || !map.containsKey(key)) return false;
                } else if (!value.equals(map.get(key))) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException | NullPointerException ignored) {
            return false;
        }
    }

    @Override public int hashCode() {
        if (wide != null) return wide.hashCode();
        int hash = 0;
        int localSize = size;
        for (int i = 0; i < localSize; ++i) {
            // Sums key hash XOR value hash per entry, the Map contract's formula, so the result
            // equals a HashMap's with the same entries.
            hash += keys[i].hashCode() ^ Objects.hashCode(values[i]);
        }
        return hash;
    }

    private Tag promoteAndPut(String key, Tag value) {
        // Sized for the incoming ninth entry: 9 + 4 + 1 = 14.
        HashMap<String, Tag> map = new HashMap<>(hashCapacity(size + 1));
        int localSize = size;
        for (int i = 0; i < localSize; ++i) map.put(keys[i], values[i]);
        // put reaches here only after indexOf found no match, so old is null.
        Tag old = map.put(key, value);
        // Nulling the arrays and zeroing size leaves wide as the only store; every method checks
        // it first.
        keys = null;
        values = null;
        size = 0;
        wide = map;
        return old;
    }

    /** Removes by moving the last entry into the freed slot. */
    private Tag removeAt(int index) {
        Tag old = values[index];
        int newSize = size - 1;
        size = newSize;
        keys[index] = keys[newSize];
        values[index] = values[newSize];
        // Clears the vacated last slot so no slot past size keeps a reference.
        keys[newSize] = null;
        values[newSize] = null;
        return old;
    }

    private int indexOf(Object key) {
        // Non-String keys never match, so lookups with other key types return -1 instead of
        // throwing.
        if (!(key instanceof String text)) return -1;
        String[] localKeys = keys;
        int localSize = size;
        for (int i = 0; i < localSize; ++i) {
            String candidate = localKeys[i];
            // The identity test skips equals when the very same String instance is passed.
            if (candidate == text || candidate.equals(text)) return i;
        }
        return -1;
    }

    /**
     * Same layout rules as copyOf, but each value is replaced by its m_6426_ result while keys are
     * reused; CompactTagMap sources go to deepCopySelf.
     */
    public static CompactTagMap deepCopy(Map<String, Tag> source) {
        if (source instanceof CompactTagMap compact) return compact.deepCopySelf();
        int n = source.size();
        CompactTagMap copy = new CompactTagMap(0);
        if (n > MAX) {
            copy.wide = new HashMap<>(hashCapacity(n));
            for (Entry<String, Tag> entry : source.entrySet()) {
                copy.wide.put(copiedKey(entry.getKey()), copiedValue(entry.getValue()));
            }
            return copy;
        }
        if (n == 0) {
            copy.keys = new String[1];
            copy.values = new Tag[1];
            return copy;
        }
        String[] copiedKeys = new String[n];
        Tag[] copiedValues = new Tag[n];
        int i = 0;
        for (Entry<String, Tag> entry : source.entrySet()) {
            copiedKeys[i] = copiedKey(entry.getKey());
            copiedValues[i] = copiedValue(entry.getValue());
            ++i;
        }
        copy.keys = copiedKeys;
        copy.values = copiedValues;
        copy.size = i;
        return copy;
    }

    private CompactTagMap deepCopySelf() {
        // deepCopy picks the mode again from the current size, so a wide map that has shrunk to
        // eight or fewer entries is copied into arrays.
        if (wide != null) return deepCopy(wide);
        int n = size;
        CompactTagMap copy = new CompactTagMap(0);
        if (n == 0) {
            copy.keys = new String[1];
            copy.values = new Tag[1];
            return copy;
        }
        String[] copiedKeys = new String[n];
        Tag[] copiedValues = new Tag[n];
        for (int i = 0; i < n; ++i) {
            // Array-mode keys are already non-null, so no copiedKey check is needed.
            copiedKeys[i] = keys[i];
            copiedValues[i] = copiedValue(values[i]);
        }
        copy.keys = copiedKeys;
        copy.values = copiedValues;
        copy.size = n;
        return copy;
    }

    private static String copiedKey(String key) {
        if (key == null) throw new NullPointerException("compound key");
        return key;
    }

    private static Tag copiedValue(Tag value) {
        // Null values stay null in the copy.
        if (value == null) return null;
        return value.m_6426_();
    }

    /**
     * About 1.5 times plus one, keeping n entries under HashMap's default 0.75 load factor: for 9,
     * capacity 14 rounds to a 16-slot table with threshold 12.
     */
    private static int hashCapacity(int size) { return size + (size >>> 1) + 1; }

    private final class KeySet extends AbstractSet<String> {
        /**
         * Chooses the iterator by the map's mode at the moment of the call.
         */
        @Override public Iterator<String> iterator() { return wide != null ? wide.keySet().iterator() : new KeyIterator(); }
        @Override public int size() { return CompactTagMap.this.size(); }
        @Override public boolean contains(Object key) { return CompactTagMap.this.containsKey(key); }
        @Override public boolean remove(Object key) {
            // The containsKey test is needed because remove returns the value, which is null both
            // for an absent key and for a key mapped to null.
            if (!CompactTagMap.this.containsKey(key)) return false;
            CompactTagMap.this.remove(key);
            return true;
        }
    }

    private final class KeyIterator implements Iterator<String> {
        private int cursor;
        private int last = -1;
        /**
         * hasNext also turns false if the map promotes during iteration, ending the walk.
         */
        @Override public boolean hasNext() { return cursor < size && wide == null; }
        @Override public String next() {
            if (!hasNext()) throw new NoSuchElementException();
            last = cursor++;
            return keys[last];
        }
        @Override public void remove() {
            if (last < 0) throw new IllegalStateException();
            removeAt(last);
            // removeAt moved the last entry into slot last, so the cursor steps back to visit it.
            // With a, b, c, next returns a, remove moves c to slot 0, and the next call returns c.
            cursor = last;
            last = -1;
        }
    }

    private final class ValueView extends AbstractCollection<Tag> {
        @Override public Iterator<Tag> iterator() { return wide != null ? wide.values().iterator() : new ValueIterator(); }
        @Override public int size() { return CompactTagMap.this.size(); }
    }

    private final class ValueIterator implements Iterator<Tag> {
        private int cursor;
        private int last = -1;
        /**
         * Same scheme as KeyIterator, yielding values instead of keys.
         */
        @Override public boolean hasNext() { return cursor < size && wide == null; }
        @Override public Tag next() {
            if (!hasNext()) throw new NoSuchElementException();
            last = cursor++;
            return values[last];
        }
        @Override public void remove() {
            if (last < 0) throw new IllegalStateException();
            removeAt(last);
            cursor = last;
            last = -1;
        }
    }

    private final class EntrySet extends AbstractSet<Entry<String, Tag>> {
        @Override public Iterator<Entry<String, Tag>> iterator() { return wide != null ? wide.entrySet().iterator() : new EntryIterator(); }
        @Override public int size() { return CompactTagMap.this.size(); }
        /**
         * Checking containsKey first keeps an entry with a null value distinct from an absent key.
         */
        @Override public boolean contains(Object other) {
            if (!(other instanceof Entry<?, ?> entry)) return false;
            Object key = entry.getKey();
            if (!CompactTagMap.this.containsKey(key)) return false;
            return Objects.equals(CompactTagMap.this.get(key), entry.getValue());
        }
        @Override public boolean remove(Object other) {
            if (!contains(other)) return false;
            CompactTagMap.this.remove(((Entry<?, ?>) other).getKey());
            return true;
        }
    }

    private final class EntryIterator implements Iterator<Entry<String, Tag>> {
        private int cursor;
        private int last = -1;
        /**
         * Same scheme as KeyIterator, wrapping each slot pair in a new entry.
         */
        @Override public boolean hasNext() { return cursor < size && wide == null; }
        @Override public Entry<String, Tag> next() {
            if (!hasNext()) throw new NoSuchElementException();
            last = cursor++;
            // Entries are snapshots, and setValue throws, so changes must go through put.
            return new ImmutableEntry(keys[last], values[last]);
        }
        @Override public void remove() {
            if (last < 0) throw new IllegalStateException();
            removeAt(last);
            cursor = last;
            last = -1;
        }
    }

    private static final class ImmutableEntry implements Entry<String, Tag> {
        private final String key;
        private final Tag value;
        private ImmutableEntry(String key, Tag value) { this.key = key; this.value = value; }
        @Override public String getKey() { return key; }
        @Override public Tag getValue() { return value; }
        @Override public Tag setValue(Tag value) { throw new UnsupportedOperationException(); }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Entry<?, ?> entry)) return false;
            return Objects.equals(key, entry.getKey()) && Objects.equals(value, entry.getValue());
        }
        /**
         * Same per-entry term the map's hashCode adds up; the key is never null here because
         * stored keys are checked on entry.
         */
        @Override public int hashCode() { return key.hashCode() ^ Objects.hashCode(value); }
    }
}
