// Stand-in for Minecraft's Registry: values by id and ids by value, in registration order.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value under this id, or null. */
    T m_7745_(ResourceLocation id);

    /** The id of this value, or null when it is not registered. */
    ResourceLocation m_7981_(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Stream<T> m_123024_();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
