package dev.renviria.mixin.load;

import dev.renviria.MixinApplied;

import java.util.Optional;

import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Checks whether an item stack's item is known to JEI's item registry. The direct
 * containment check runs first; if it fails, the item is looked up again by its
 * registry key and the currently registered item for that key is checked instead.
 */
@Mixin(value = ItemStackHelper.class, remap = false)
public abstract class ItemStackHelperMixin {

    @Shadow
    private IPlatformRegistry<Item> itemRegistry;

    /**
     * Every path sets a return value, so JEI's own isIngredientOnServer body never runs.
     */
    @Inject(method = "isIngredientOnServer", at = @At("HEAD"), cancellable = true, remap = false)
    private void renviria$matchActiveItem(ItemStack ingredient, CallbackInfoReturnable<Boolean> cir) {
        MixinApplied.mark("load.ItemStackHelperMixin");
        Item item = ingredient.m_41720_();
        if (this.itemRegistry.contains(item)) {
            cir.setReturnValue(true);
            return;
        }

        try {
            // The item instance on the stack can differ from the one now registered under its key.
            // The key lookup gives that instance a second chance.
            Optional<ResourceKey<Item>> key = ForgeRegistries.ITEMS.getResourceKey(item);
            if (key.isEmpty()) {
                cir.setReturnValue(false);
                return;
            }

            Item active = ForgeRegistries.ITEMS.getValue(key.get().m_135782_());
            // A null result, this particular Items constant, or an item JEI's registry does not
            // know all give false.
            cir.setReturnValue(active != null && active != Items.f_41852_ && this.itemRegistry.contains(active));
        } catch (RuntimeException | LinkageError ignored) {
            // A failed lookup, including a linkage error, counts as not on the server.
            cir.setReturnValue(false);
        }
    }
}
