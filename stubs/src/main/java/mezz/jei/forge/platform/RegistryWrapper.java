// Stand-in for JEI Forge's RegistryWrapper: a game registry seen through JEI's IPlatformRegistry.
package mezz.jei.forge.platform;

import java.util.stream.Stream;

import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.core.Registry;

public class RegistryWrapper<T> implements IPlatformRegistry<T> {
    private final Registry<T> registry;

    public RegistryWrapper(Registry<T> registry) {
        this.registry = registry;
    }

    @Override
    public Stream<T> getValues() {
        return registry.m_123024_();
    }

    @Override
    public boolean contains(T value) {
        return registry.m_7981_(value) != null;
    }
}
