/*
 * Resolves what a block's asItem returns, replacing the original body. The item comes from the
 * block's own item field, then Item.m_41439_, then the item registered under the block's id, with
 * each step tried only when the one before gives null or Items.f_41852_. When none gives an item,
 * the result is Items.f_41852_. Otherwise the item is stored in the field if that is still unset,
 * and activeItem maps it to whatever is registered under its id now.
 */
package dev.renviria.mixin.thread;

import dev.renviria.MixinApplied;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves a block's item from its cached field, the block-to-item map
 * or the item registered under the same id, and returns the item that
 * is currently registered under that item's id.
 */
@Mixin(Block.class)
public abstract class BlockAsItemMixin {

    /**
     * Mixin generates the body that reads the block's private item field.
     */
    @Accessor("item")
    public abstract Item renviRiaItem();

    /**
     * Mixin generates the body that writes the block's private item field.
     */
    @Accessor("item")
    public abstract void renviRiaSetItem(final Item item);

    /**
     * Every path sets a return value, and on a cancellable injection that cancels, so the original
     * asItem body never runs.
     */
    @Inject(method = "asItem", at = @At("HEAD"), cancellable = true)
    private void renviria$resolveActiveItem(
        final CallbackInfoReturnable<Item> cir) {
        MixinApplied.mark("thread.BlockAsItemMixin");

        final Block self = (Block) (Object) this;
        Item item = this.renviRiaItem();
        if (item == null || item == Items.f_41852_) {
            item = Item.m_41439_(self);
        }
        if (item == null || item == Items.f_41852_) {
            item = itemWithSameId(self);
        }
        if (item == null || item == Items.f_41852_) {
            cir.setReturnValue(Items.f_41852_);
            return;
        }

        // Cache the resolved item in the block's field while it is unset.
        if (this.renviRiaItem() == null || this.renviRiaItem() == Items.f_41852_) {
            this.renviRiaSetItem(item);
        }
        cir.setReturnValue(activeItem(item));
    }

    /**
     * Looks up the block's key in the block registry and takes the item under the same location. A
     * missing key, a null item or any thrown RuntimeException or LinkageError gives
     * Items.f_41852_.
     */
    private static Item itemWithSameId(final Block block) {
        try {
            final Optional<ResourceKey<Block>> key
                = ForgeRegistries.BLOCKS.getResourceKey(block);
            if (key.isEmpty()) return Items.f_41852_;
            final Item item = ForgeRegistries.ITEMS.getValue(
                key.get().m_135782_());
            return item == null ? Items.f_41852_ : item;
        } catch (final RuntimeException | LinkageError e) {
            return Items.f_41852_;
        }
    }

    private static Item activeItem(final Item item) {
        try {
            final Optional<ResourceKey<Item>> key
                = ForgeRegistries.ITEMS.getResourceKey(item);
            if (key.isEmpty()) return item;
            final Item active = ForgeRegistries.ITEMS.getValue(
                key.get().m_135782_());
            // Items.f_41852_ from the registry is not preferred over the item passed in.
            if (active == null || active == Items.f_41852_) return item;
            return active;
        } catch (final RuntimeException | LinkageError e) {
            return item;
        }
    }
}
