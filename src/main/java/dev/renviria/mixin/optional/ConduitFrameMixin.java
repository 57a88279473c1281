/*
 * Stops the suffocation mod's MultiBlock.isConduitFrame at its head when no level is given,
 * returning false; with a level present, the original method runs unchanged.
 */
package dev.renviria.mixin.optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Without a level there is nothing to check against, so the answer is {@code false}. */
@Pseudo
@Mixin(targets = "com.kozhi.suffocation.components.MultiBlock", remap = false)
public abstract class ConduitFrameMixin {
    @Inject(method = "isConduitFrame", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void renviria$nullLevel(BlockState state, LevelReader level, BlockPos pos, BlockPos center,
                                    CallbackInfoReturnable<Boolean> cir) {
        // Only the level is checked here; a null state or null positions still reach the original
        // method.
        if (level == null) {
            cir.setReturnValue(false);
        }
    }
}
