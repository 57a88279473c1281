package dev.renviria.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Member-less pseudo mixin over a set of JEI++ client classes; targets that are
 * absent at runtime are skipped.
 */
@Pseudo
@Mixin(targets = {
        "com.lingmu0.JeiPlusPlusMod.client.CreativeTabGridCompat",
        "com.lingmu0.JeiPlusPlusMod.client.CreativeTabGridCompat$CreativeTabInputHandler",
        "com.lingmu0.JeiPlusPlusMod.client.CreativeTabBar",
        "com.lingmu0.JeiPlusPlusMod.client.CreativeTabSelector",
        "com.lingmu0.JeiPlusPlusMod.client.IngredientListFeatures$GroupedIngredientElementHandler",
        "com.lingmu0.JeiPlusPlusMod.client.RecipeTreeFavorites$SyntheticElement",
        "com.lingmu0.JeiPlusPlusMod.client.RecipeTreeSidebarButton"
}, remap = false)
public abstract class JeiPlusPlusClientClassMixin {
}
