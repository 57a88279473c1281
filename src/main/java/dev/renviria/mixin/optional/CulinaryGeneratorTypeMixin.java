/*
 * Short-circuits the culinary generator's calculate for stacks that are not food, returning a zero
 * pair instead of running the original calculation on them.
 */
package dev.renviria.mixin.optional;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A stack without food properties calculates to {@code (0, 0)}. */
@Pseudo
@Mixin(targets = "com.buuz135.industrial.block.generator.mycelial.CulinaryGeneratorType", remap = false)
public abstract class CulinaryGeneratorTypeMixin {
    @Inject(method = "calculate", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void renviria$emptyFood(ItemStack stack, CallbackInfoReturnable<Pair<Integer, Integer>> cir) {
        // The food properties are looked up with a null entity; a non-null result lets the
        // original calculate run as usual.
        FoodProperties food = stack.m_41720_().getFoodProperties(stack, null);
        if (food == null) {
            cir.setReturnValue(Pair.of(0, 0));
        }
    }
}
