// Stand-in for Forge's ForgeRegistry: Forge's view of a vanilla registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public void register(ResourceLocation key, V value) {
        Registry.register(registry, key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7745_(key) != null;
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : registry.m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return value == null ? Optional.empty() : registry.getResourceKey(value);
    }

    @Override
    public Collection<V> getValues() {
        return registry.m_123024_().toList();
    }
}
