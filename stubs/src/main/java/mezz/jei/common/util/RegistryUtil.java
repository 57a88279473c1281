// Stand-in for JEI's RegistryUtil: registries looked up through the client level's registry access, cached.
package mezz.jei.common.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

public final class RegistryUtil {
    private static Map<ResourceKey<? extends Registry<?>>, Registry<?>> REGISTRY_CACHE = new HashMap<>();
    private static @Nullable RegistryAccess REGISTRY_ACCESS;

    private RegistryUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        return (Registry<T>) REGISTRY_CACHE.computeIfAbsent(registryKey, RegistryUtil::getRegistryUncached);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> getRegistryUncached(ResourceKey<? extends Registry<?>> registryKey) {
        return getRegistryAccess().registryOrThrow((ResourceKey) registryKey);
    }

    public static RegistryAccess getRegistryAccess() {
        if (REGISTRY_ACCESS == null) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) {
                throw new IllegalStateException("Could not get registry, registry access is unavailable because the level is currently null");
            }
            REGISTRY_ACCESS = level.m_9598_();
        }
        return REGISTRY_ACCESS;
    }

    public static void setRegistryAccess(@Nullable RegistryAccess registryAccess) {
        REGISTRY_ACCESS = registryAccess;
        REGISTRY_CACHE.clear();
    }
}
