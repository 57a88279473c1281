package dev.renviria;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Display name lookup that only runs while the {@code tinkerswithenchants}
 * logger has debug enabled and no anvil scan is active; otherwise it answers
 * with an empty string.
 */
public final class AnvilEnchantNames {
    private static final Logger TWE = LogManager.getLogger("tinkerswithenchants");

    private AnvilEnchantNames() {
    }

    public static String display(ItemStack stack) {
        // During a scan this skips building a display name per stack; callers then get an empty
        // string, not a real name.
        if (stack == null || AnvilEnchantCache.active() || !TWE.isDebugEnabled()) {
            return "";
        }
        Component name = stack.m_41611_();
        return name == null ? "" : name.getString();
    }
}
