// Stand-in for Minecraft's GrindstoneMenu: the grindstone container (no slots).
package net.minecraft.world.inventory;

public class GrindstoneMenu {
}
