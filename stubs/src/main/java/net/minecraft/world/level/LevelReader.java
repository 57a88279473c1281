// Stand-in for Minecraft's LevelReader: a readable view of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelReader {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);
}
