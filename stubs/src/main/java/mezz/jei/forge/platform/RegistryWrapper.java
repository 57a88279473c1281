// Stand-in for JEI Forge's RegistryWrapper: a game registry seen through JEI's IPlatformRegistry.
package mezz.jei.forge.platform;

import java.util.stream.Stream;

import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class RegistryWrapper<T> implements IPlatformRegistry<T> {
    private final Registry<T> registry;

    public RegistryWrapper(Registry<T> registry) {
        this.registry = registry;
    }

    @Override
    public Stream<T> getValues() {
        return registry.m_123024_();
    }

    /** Whether the value is the one currently registered under its id (a replaced value no longer is). */
    @Override
    public boolean contains(T value) {
        ResourceLocation id = registry.m_7981_(value);
        return id != null && registry.m_7745_(id) == value;
    }
}
