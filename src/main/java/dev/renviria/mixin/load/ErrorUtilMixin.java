package dev.renviria.mixin.load;

import mezz.jei.common.util.ErrorUtil;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Deliberately inert mixin on JEI's {@link ErrorUtil}; it adds no behavior.
 */
@Mixin(value = ErrorUtil.class, remap = false)
public abstract class ErrorUtilMixin {
}
