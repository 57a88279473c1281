// Stand-in for Forge's CapabilityProvider: superclass of ItemStack carrying its capability data as a tag.
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.CompoundTag;

public abstract class CapabilityProvider<B extends CapabilityProvider<B>> {
    private volatile CompoundTag caps;

    protected CapabilityProvider() {
    }

    protected CapabilityProvider(Class<B> baseClass) {
    }

    /** Takes a copy of the given capability data (null clears it). */
    protected final void deserializeCaps(CompoundTag tag) {
        caps = tag == null ? null : tag.m_6426_();
    }

    /** A copy of the capability data, or null when there is none. */
    protected final CompoundTag serializeCaps() {
        CompoundTag current = caps;
        return current == null ? null : current.m_6426_();
    }
}
