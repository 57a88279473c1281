// Stand-in for Minecraft's ItemColors: the item color handlers.
package net.minecraft.client.color.item;

public class ItemColors {
}
