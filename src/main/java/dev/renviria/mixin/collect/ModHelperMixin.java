package dev.renviria.mixin.collect;

import java.util.Map;
import java.util.Optional;

import mezz.jei.forge.platform.ModHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * {@link ModHelper} caches the resolved name and icon bytes of every mod in plain maps. Each
 * cache is read and filled through {@code computeIfAbsent} under that cache's own monitor.
 */
@Mixin(value = ModHelper.class, remap = false)
public abstract class ModHelperMixin {

    @Shadow private Map<String, String> cache;
    @Shadow private Map<String, Optional<byte[]>> modIconCache;
    @Shadow private String computeModNameForModId(String modId) { throw new AssertionError(); }
    @Shadow private Optional<byte[]> computeModIconBytes(String modId) { throw new AssertionError(); }

    @Overwrite
    public String getModNameForModId(String modId) {
        synchronized (cache) {
            // Computing inside the monitor means each mod id is computed at most once per cache,
            // but one slow lookup blocks other readers of the name cache.
            return cache.computeIfAbsent(modId, this::computeModNameForModId);
        }
    }

    @Overwrite
    public Optional<byte[]> getModIconBytes(String modId) {
        synchronized (modIconCache) {
            // This cache has a separate monitor, so icon and name lookups do not wait on each
            // other. Optional.empty is stored too, so a missing icon is not recomputed.
            return modIconCache.computeIfAbsent(modId, this::computeModIconBytes);
        }
    }
}
