// Stand-in for Forge's ForgeRegistry: a plain map registry; a later registration under an id replaces the earlier value.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> registryKey;
    private final Map<ResourceLocation, V> byId = new ConcurrentHashMap<>();
    private final Map<V, ResourceLocation> idByValue = new ConcurrentHashMap<>();
    private final List<ResourceLocation> order = new CopyOnWriteArrayList<>();

    public ForgeRegistry(ResourceKey<Registry<V>> registryKey) {
        this.registryKey = registryKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byId.put(key, value) == null) {
            order.add(key);
        }
        idByValue.put(value, key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return byId.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return byId.get(key);
    }

    /** The id the value was registered under (replaced values keep theirs). */
    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : idByValue.get(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(registryKey, id));
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>(order.size());
        for (ResourceLocation id : order) {
            values.add(byId.get(id));
        }
        return values;
    }
}
