/*
 * Generates a getter for MultiMap's private map field, which ListMultiMapMixin uses to lock and
 * read the buckets.
 */
package dev.renviria.mixin.collect;

import java.util.Map;

import mezz.jei.common.collect.MultiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link MultiMap}'s backing map.
 */
@Mixin(value = MultiMap.class, remap = false)
public interface MultiMapAccessor {
    @Accessor("map")
    Map<?, ?> renviRiaBackingMap();
}
