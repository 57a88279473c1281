/*
 * Memoizes Tinkers With Enchants' getCategories per stack through AnvilEnchantCache: the head hook
 * returns a cached set when one exists, and the return hook stores a freshly computed one. Both
 * hooks do nothing unless the cache reports itself active.
 */
package dev.renviria.mixin.optional;

import dev.renviria.AnvilEnchantCache;
import dev.renviria.MixinApplied;

import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves {@code TWEEnchantUtil.getCategories(stack)} from {@link AnvilEnchantCache} while the
 * cache is active, and stores what it computes there.
 */
@Pseudo
@Mixin(targets = "t.tinkerswithenchants.util.TWEEnchantUtil", remap = false)
public class TweEnchantUtilMixin {
    /**
     * Runs before the original computation; a cache hit cancels it, so the return hook below does
     * not run for that call.
     */
    @Inject(method = "getCategories(Lnet/minecraft/world/item/ItemStack;)Ljava/util/Set;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void renviria$useCachedCategories(ItemStack stack,
                                                     CallbackInfoReturnable<Set<EnchantmentCategory>> cir) {
        // Called ahead of the guards, so even a call with a null stack or an inactive cache counts
        // as a sign that the mixin was applied.
        renviria$mark();
        if (stack == null || !AnvilEnchantCache.active()) {
            return;
        }
        // A null lookup result means a miss: the original method then computes the set, and the
        // return hook stores it.
        Set<EnchantmentCategory> cached = AnvilEnchantCache.get(stack);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    /**
     * Runs only when the original body returns on its own, so each stored set is the one that body
     * computed.
     */
    @Inject(method = "getCategories(Lnet/minecraft/world/item/ItemStack;)Ljava/util/Set;",
            at = @At("RETURN"), require = 0)
    private static void renviria$storeCategories(ItemStack stack,
                                                 CallbackInfoReturnable<Set<EnchantmentCategory>> cir) {
        if (stack == null || !AnvilEnchantCache.active()) {
            return;
        }
        // A null result is not stored, so the next call for that stack computes it again.
        Set<EnchantmentCategory> value = cir.getReturnValue();
        if (value == null) {
            return;
        }
        // An empty result is stored as the shared Set.of(), and any other result as an
        // unmodifiable copy, so later changes to the returned set leave the cache unchanged.
        AnvilEnchantCache.put(stack, value.isEmpty() ? Set.of() : Set.copyOf(value));
    }

    /**
     * Volatile, so once one thread sets it, other threads see the change.
     */
    @Unique
    private static volatile boolean renviria$marked;

    /**
     * Reports the mixin to MixinApplied on the first call; later calls return at once.
     */
    @Unique
    private static void renviria$mark() {
        if (renviria$marked) {
            return;
        }
        renviria$marked = true;
        MixinApplied.mark("optional.TweEnchantUtilMixin");
    }
}
