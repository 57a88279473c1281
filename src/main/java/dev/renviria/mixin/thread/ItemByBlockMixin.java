/*
 * Replaces byBlock with a read of Item.f_41373_ made while holding BlockItemMapLock.LOCK. Setting
 * the return value cancels the original body.
 */
package dev.renviria.mixin.thread;

import dev.renviria.BlockItemMapLock;
import dev.renviria.MixinApplied;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reads the block-to-item map under the same lock that
 *  {@link BlockItemMapMixin} uses for writes. */
@Mixin(Item.class)
public abstract class ItemByBlockMixin {

    @Inject(method = "byBlock",
        at = @At("HEAD"), cancellable = true)
    private static void renviria$lockedByBlock(
        final Block block, final CallbackInfoReturnable<Item> cir) {
        MixinApplied.mark("thread.ItemByBlockMixin");
        synchronized (BlockItemMapLock.LOCK) {
            // A block with no entry gives Items.f_41852_.
            cir.setReturnValue(Item.f_41373_.getOrDefault(block, Items.f_41852_));
        }
    }
}
