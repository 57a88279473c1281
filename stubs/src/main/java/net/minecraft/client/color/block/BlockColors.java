// Stand-in for Minecraft's BlockColors: the block color handlers.
package net.minecraft.client.color.block;

public class BlockColors {
}
