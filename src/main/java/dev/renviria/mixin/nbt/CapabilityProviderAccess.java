package dev.renviria.mixin.nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.CapabilityProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code serializeCaps} so a stack's capabilities can be carried into its copy. */
@Mixin(value = CapabilityProvider.class, remap = false)
public interface CapabilityProviderAccess {
    /**
     * Calls the protected serializeCaps. Remap is off because the name belongs to Forge, not
     * Minecraft.
     */
    @Invoker("serializeCaps")
    CompoundTag renviria$serializeCaps();
}
