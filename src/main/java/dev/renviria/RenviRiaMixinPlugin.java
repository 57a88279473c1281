/*
 * Hooks into Mixin's config lifecycle: when the config loads it installs the removed-type rewrite,
 * and just before each marker mixin is applied it passes the target's ClassNode to the bridge
 * chosen by the mixin's name relative to the package prefix. No mixin is filtered out, and no
 * extra mixins or refmap are supplied, so the config file alone decides what is applied.
 */
package dev.renviria;

import java.util.List;
import java.util.Set;

import dev.renviria.compat.AnvilEnchantFormat;
import dev.renviria.compat.ArcaneRegistration;
import dev.renviria.compat.ErrorUtilBridge;
import dev.renviria.compat.JeiRemovedTypeRewrite;
import dev.renviria.compat.JewelryCategoryBridge;
import dev.renviria.compat.MekanismRecipeTypeLock;
import dev.renviria.compat.SearchFieldBridge;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The mixin config's plugin: installs the JEI 15.71 type rewrite, and hands the target class of each
 * empty marker mixin to the ASM bridge that patches it.
 */
public final class RenviRiaMixinPlugin implements IMixinConfigPlugin {

    /**
     * Prefix that every mixin of this config must sit under; preApply cuts it off, so
     * "dev.renviria.mixin.load.ErrorUtilMixin" is matched as "load.ErrorUtilMixin".
     */
    private static final String MIXIN = "dev.renviria.mixin.";

    @Override
    public void onLoad(String mixinPackage) {
        // Runs as the config loads, so the rewrite is in place before Mixin applies any of the
        // config's mixins.
        JeiRemovedTypeRewrite.install();
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to whatever the config file names.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Accepting every mixin means each bridge below runs for whichever target the config lists
        // for its marker.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config file lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Called before Mixin merges the marker into the target, so each bridge edits the target's
        // ClassNode as it stands.
        switch (mixinClassName.substring(MIXIN.length())) {
            case "load.ErrorUtilMixin" -> ErrorUtilBridge.prepare(targetClass);
            case "startup.GuiTextFieldFilterMixin" -> SearchFieldBridge.prepare(targetClass);
            case "optional.JewelryCategoryMixin" -> JewelryCategoryBridge.prepare(targetClass);
            case "optional.MekanismJEIRecipeTypeMixin" -> MekanismRecipeTypeLock.apply(targetClass);
            case "optional.AnvilEnchantHandlerMixin" -> AnvilEnchantFormat.prepare(targetClass);
            // All three markers hand their target to ArcaneRegistration.
            case "optional.AdventureEventsMixin", "optional.ArcaneAnvilJeiRecipeMixin",
                    "optional.IssItemFinderMixin" -> ArcaneRegistration.prepare(targetClass);
            case "compat.JeiPlusPlusClientClassMixin" -> JeiRemovedTypeRewrite.apply(targetClass);
            // Any other mixin of the config applies with no ASM patch first.
            default -> {
            }
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
