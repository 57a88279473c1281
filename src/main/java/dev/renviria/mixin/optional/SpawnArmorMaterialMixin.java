/*
 * Makes Spawn's armor material return the empty ingredient from its repair-ingredient method when
 * the material has no repair tag set.
 */
package dev.renviria.mixin.optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A material without a repair tag repairs with the empty ingredient. */
@Pseudo
@Mixin(targets = "com.ninni.spawn.server.item.SpawnArmorMaterial", remap = false)
public abstract class SpawnArmorMaterialMixin {
    /**
     * Read only by the hook below; its value is whatever tag the material was built with.
     */
    @Shadow(remap = false)
    private TagKey<Item> repairedBy;

    /**
     * Both method names are listed so the hook applies under whichever name the class carries;
     * require = 0 allows neither of them to match.
     */
    @Inject(method = {"m_6230_", "getRepairIngredient"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void renviria$emptyRepairTag(CallbackInfoReturnable<Ingredient> cir) {
        // A non-null tag lets the original method build its ingredient as usual.
        if (this.repairedBy == null) {
            cir.setReturnValue(Ingredient.f_43901_);
        }
    }
}
