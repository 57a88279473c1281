package dev.renviria.mixin.optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Empty mixin: it only targets the class and changes nothing in it. */
@Pseudo
@Mixin(targets = "dev.shadowsoffire.apotheosis.adventure.AdventureEvents", remap = false)
public abstract class AdventureEventsMixin {
}
