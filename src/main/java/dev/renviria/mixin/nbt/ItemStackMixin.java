package dev.renviria.mixin.nbt;

import dev.renviria.PlainStacks;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Copies damageable stacks that carry a tag without letting the copy's own constructor write a
 * damage value; the copy gets a copy of the source's tag right after construction.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackMixin {
    /**
     * Reads the stack's tag field directly, not through ItemStack's getter.
     */
    @Accessor("tag")
    public abstract CompoundTag renviRiaTag();

    /** Forge's capability setup, called from the constructor. */
    @Shadow(remap = false)
    private void forgeInit() {
    }

    /** The stacks being copied on this thread, innermost on top. */
    @Unique
    private static final ThreadLocal<ArrayDeque<ItemStack>> renviria$copySources = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * For each copy in progress, how many {@code ItemStack} constructors are running inside it;
     * {@code 1} means the copy's own constructor.
     */
    @Unique
    private static final ThreadLocal<ArrayDeque<int[]>> renviria$copyDepths = ThreadLocal.withInitial(ArrayDeque::new);

    /** Builds the copy from the serialized caps and then sets a copy of the source's tag. */
    @Inject(method = "copy", at = @At("HEAD"), cancellable = true)
    private void renviria$copyTagged(CallbackInfoReturnable<ItemStack> cir) {
        // Only non-empty, damageable stacks with a tag take this path. All others use the vanilla
        // copy.
        if (((ItemStack) (Object) this).m_41619_() || renviRiaTag() == null
                || !((ItemStack) (Object) this).m_41720_().isDamageable((ItemStack) (Object) this)) {
            return;
        }
        // Serialized before the push, so stacks built during serialization are not counted against
        // this copy.
        CompoundTag caps = ((CapabilityProviderAccess) this).renviria$serializeCaps();
        renviria$copySources.get().push((ItemStack) (Object) this);
        // The count starts at 0. The copy's own constructor raises it to 1 when it reaches
        // forgeInit.
        renviria$copyDepths.get().push(new int[]{0});
        try {
            ItemStack out = new ItemStack(((ItemStack) (Object) this).m_41720_(),
                    ((ItemStack) (Object) this).m_41613_(), caps);
            out.m_41754_(((ItemStack) (Object) this).m_41612_());
            ((ItemStackTagAccess) out).renviria$setTag(renviRiaTag().m_6426_());
            cir.setReturnValue(out);
        } finally {
            renviria$copySources.get().pop();
            renviria$copyDepths.get().pop();
        }
    }

    /** Counts a constructor as entered once it reaches {@code forgeInit}. */
    @Redirect(method = "<init>(Lnet/minecraft/world/level/ItemLike;ILnet/minecraft/nbt/CompoundTag;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;forgeInit()V",
                    remap = false))
    private void renviria$enterInit(ItemStack instance) {
        ArrayDeque<int[]> depths = renviria$copyDepths.get();
        if (!depths.isEmpty()) {
            // Only the innermost copy's counter moves. Each nested copy has its own entry.
            ++depths.peek()[0];
        }
        this.forgeInit();
    }

    /** Takes the constructor off the count again when it returns. */
    @Inject(method = "<init>(Lnet/minecraft/world/level/ItemLike;ILnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void renviria$leaveInit(ItemLike item, int count, CompoundTag caps, CallbackInfo ci) {
        ArrayDeque<int[]> depths = renviria$copyDepths.get();
        // The guard keeps the count from dropping below zero.
        if (!depths.isEmpty() && depths.peek()[0] > 0) {
            --depths.peek()[0];
        }
    }

    /**
     * Answers {@code false} while plain stacks are active, or in the constructor of a copy made by
     * {@link #renviria$copyTagged}, so no damage value is written before the real tag is set.
     */
    @Redirect(method = "<init>(Lnet/minecraft/world/level/ItemLike;ILnet/minecraft/nbt/CompoundTag;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/Item;isDamageable(Lnet/minecraft/world/item/ItemStack;)Z",
                    remap = false))
    private boolean renviria$skipThrowawayDamage(Item instance, ItemStack stack) {
        // While PlainStacks is active, no constructor writes a damage value.
        if (PlainStacks.active()) {
            return false;
        }
        ArrayDeque<ItemStack> sources = renviria$copySources.get();
        ArrayDeque<int[]> depths = renviria$copyDepths.get();
        // Depth 1 means the copy's own constructor, and deeper constructors keep normal behaviour.
        // The count reaches 1 only at forgeInit, so this test needs isDamageable to come after it
        // in the constructor.
        if (!sources.isEmpty() && !depths.isEmpty() && depths.peek()[0] == 1
                && sources.peek().m_41720_() == stack.m_41720_()) {
            return false;
        }
        return instance.isDamageable(stack);
    }
}
