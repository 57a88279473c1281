/*
 * Both writes to the block-to-item map are cancelled at their head and redone here under
 * synchronized on BlockItemMapLock.LOCK. The key is this BlockItem's m_40614_() block.
 * ItemByBlockMixin reads the map under the same lock, so a read cannot overlap a put or remove.
 */
package dev.renviria.mixin.thread;

import dev.renviria.BlockItemMapLock;
import dev.renviria.MixinApplied;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serializes writes to the block-to-item map on the shared JEI-Async lock.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemMapMixin {

    @Inject(method = "registerBlocks", at = @At("HEAD"), cancellable = true)
    private void renviria$lockedRegister(
        final Map<Block, Item> map,
        final Item item,
        final CallbackInfo ci) {
        MixinApplied.mark("thread.BlockItemMapMixin");
        // Cancelling first means the original body never runs, so each write happens only inside
        // the lock. A put for a block that is already mapped replaces the earlier item.
        ci.cancel();
        synchronized (BlockItemMapLock.LOCK) {
            map.put(((BlockItem) (Object) this).m_40614_(), item);
        }
    }

    /**
     * remap is false, so the method name is matched as written.
     */
    @Inject(method = "removeFromBlockToItemMap", at = @At("HEAD"), cancellable = true,
        remap = false)
    private void renviria$lockedRemove(
        final Map<Block, Item> map,
        final Item item,
        final CallbackInfo ci) {
        MixinApplied.mark("thread.BlockItemMapMixin");
        ci.cancel();
        synchronized (BlockItemMapLock.LOCK) {
            map.remove(((BlockItem) (Object) this).m_40614_());
        }
    }
}
