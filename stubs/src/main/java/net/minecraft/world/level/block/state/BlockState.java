// Stand-in for Minecraft's BlockState: one state of a block (only its type is used).
package net.minecraft.world.level.block.state;

public class BlockState {
}
