// Stand-in for ModLauncher's TypesafeMap: a map from typed keys to values (the launcher's blackboard and environment).
package cpw.mods.modlauncher.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class TypesafeMap {
    private final Map<String, Key<?>> keys = new ConcurrentHashMap<>();
    private final Map<Key<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <V> Optional<V> get(Key<V> key) {
        return Optional.ofNullable((V) key.type.cast(values.get(key)));
    }

    @SuppressWarnings("unchecked")
    public <V> V computeIfAbsent(Key<V> key, Function<? super Key<V>, ? extends V> valueFunction) {
        return (V) values.computeIfAbsent(key, k -> key.type.cast(valueFunction.apply(key)));
    }

    public static final class Key<T> {
        private final String name;
        private final Class<? super T> type;

        Key(String name, Class<? super T> type) {
            this.name = name;
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        public static <T> Key<T> getOrCreate(TypesafeMap owner, String name, Class<? super T> type) {
            Key<?> key = owner.keys.computeIfAbsent(name, n -> new Key<T>(n, type));
            if (key.type != type) {
                throw new IllegalArgumentException("Key " + name + " has type " + key.type.getName() + ", not " + type.getName());
            }
            return (Key<T>) key;
        }

        @Override
        public String toString() {
            return name + ":" + type.getSimpleName();
        }
    }
}
