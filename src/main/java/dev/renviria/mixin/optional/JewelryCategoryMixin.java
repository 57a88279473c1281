package dev.renviria.mixin.optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Empty mixin: it only targets the classes and changes nothing in them. */
@Pseudo
@Mixin(targets = {
        "me.paypur.tconjei.jei.MaterialStatsCategory",
        "com.oooooohmy.tinkers_jewelry_ex.jei.JewelryStatsCategory"
}, remap = false)
public abstract class JewelryCategoryMixin {
}
