package dev.renviria;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Tells whether a stack carries no {@code affix_data} tag, in which case a
 * rebuild keyed to it can be skipped.
 */
public final class AffixLevelSkip {
    private AffixLevelSkip() {
    }

    /**
     * True when {@code stack} is null, has no tag, or its tag holds no
     * {@code affix_data} entry.
     */
    public static boolean plain(ItemStack stack) {
        if (stack == null) {
            return true;
        }
        // A null stack counts as plain, so callers can skip the rebuild without their own null
        // check.
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_("affix_data");
    }
}
