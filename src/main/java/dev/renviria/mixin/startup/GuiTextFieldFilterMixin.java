/*
 * Applies an empty mixin to JEI's GuiTextFieldFilter, adding no members or injections.
 */
package dev.renviria.mixin.startup;

import mezz.jei.gui.input.GuiTextFieldFilter;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = GuiTextFieldFilter.class, remap = false)
public abstract class GuiTextFieldFilterMixin {
}
