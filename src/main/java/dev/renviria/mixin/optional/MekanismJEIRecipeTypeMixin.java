package dev.renviria.mixin.optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Empty mixin: it only targets the class and changes nothing in it. */
@Pseudo
@Mixin(targets = "mekanism.client.jei.MekanismJEIRecipeType", remap = false)
public abstract class MekanismJEIRecipeTypeMixin {
}
