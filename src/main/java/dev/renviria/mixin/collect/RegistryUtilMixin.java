/*
 * Replaces RegistryUtil's static methods so that REGISTRY_CACHE and REGISTRY_ACCESS are read and
 * written only while the RegistryUtil.class monitor is held. getRegistry fills the cache one key
 * at a time through getRegistryUncached. getRegistryAccess takes the access lazily from the
 * current client level. setRegistryAccess swaps the access and empties the cache in a single
 * locked step, so no cached registry outlives the access it was taken from.
 */
package dev.renviria.mixin.collect;

import dev.renviria.MixinApplied;

import java.util.Map;

import mezz.jei.common.util.RegistryUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Makes JEI's static registry cache and cached registry access safe for
 * concurrent callers. These @Overwrite bodies follow {@link RegistryUtil}
 * with the static-cache accesses wrapped in a lock on the
 * {@code RegistryUtil.class} monitor.
 */
@Mixin(value = RegistryUtil.class, remap = false)
@SuppressWarnings("OverwriteAuthor")
public abstract class RegistryUtilMixin {

    @Shadow
    private static Map<ResourceKey<? extends Registry<?>>, Registry<?>> REGISTRY_CACHE;
    @Shadow
    private static @Nullable RegistryAccess REGISTRY_ACCESS;

    /**
     * The body never runs, because Mixin binds calls to this stub to the target's own method; the
     * throw only gives the stub a body.
     */
    @Shadow
    private static Registry<?> getRegistryUncached(ResourceKey<? extends Registry<?>> registryKey) {
        throw new AssertionError();
    }

    @Overwrite
    public static <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        MixinApplied.mark("collect.RegistryUtilMixin");
        // The lookup and the put share one lock, so two threads missing the same key cannot both
        // call getRegistryUncached for it. Java monitors are reentrant, so a nested call from this
        // thread that locks RegistryUtil.class does not block.
        synchronized (RegistryUtil.class) {
            Registry<?> registry = REGISTRY_CACHE.get(registryKey);
            if (registry == null) {
                registry = getRegistryUncached(registryKey);
                REGISTRY_CACHE.put(registryKey, registry);
            }
            // The cache keeps wildcard registries, and this cast assumes each entry matches the
            // type parameter of its key.
            @SuppressWarnings("unchecked")
            Registry<T> typed = (Registry<T>) registry;
            return typed;
        }
    }

    @Overwrite
    public static RegistryAccess getRegistryAccess() {
        synchronized (RegistryUtil.class) {
            // The field is null on first use and after setRegistryAccess(null), and either case
            // makes the access be read again from the level.
            if (REGISTRY_ACCESS == null) {
                Minecraft minecraft = Minecraft.m_91087_();
                ClientLevel level = minecraft.f_91073_;
                // With no level the call throws and REGISTRY_ACCESS stays null, so a later call
                // retries.
                if (level == null) {
                    throw new IllegalStateException("Could not get registry, registry access is unavailable because the level is currently null");
                }
                REGISTRY_ACCESS = level.m_9598_();
            }
            return REGISTRY_ACCESS;
        }
    }

    @Overwrite
    public static void setRegistryAccess(@Nullable RegistryAccess registryAccess) {
        // This holds the same lock as getRegistry, so a caller waiting on the monitor refills the
        // cache from the new access and never from the old one.
        synchronized (RegistryUtil.class) {
            REGISTRY_ACCESS = registryAccess;
            REGISTRY_CACHE.clear();
        }
    }
}
