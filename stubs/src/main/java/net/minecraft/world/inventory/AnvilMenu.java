// Stand-in for Minecraft's AnvilMenu: the anvil container (no slots) and its repair cost rule.
package net.minecraft.world.inventory;

public class AnvilMenu {
    public static int m_39025_(int cost) {
        return cost * 2 + 1;
    }
}
