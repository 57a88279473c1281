// Stand-in for Minecraft's MappedRegistry: a plain map registry; a later registration under an id replaces the earlier value, which keeps its id.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registrations are taken at any time here, because this stub never freezes. Minecraft's
     * MappedRegistry instead throws an IllegalStateException when something is registered after
     * the registry is frozen.
     */
    public synchronized void register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = m_7981_(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }

    private synchronized List<T> snapshot() {
        return List.copyOf(byId.values());
    }

    @Override
    public Stream<T> m_123024_() {
        return snapshot().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return snapshot().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
