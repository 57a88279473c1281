// Stand-in for Suffocation's MultiBlock: tells whether a block is part of the frame ring around a conduit.
package com.kozhi.suffocation.components;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class MultiBlock {
    /** True when pos lies on the frame ring two blocks out from center and the level holds the frame state there. */
    public boolean isConduitFrame(BlockState state, LevelReader level, BlockPos pos, BlockPos center) {
        int dx = Math.abs(pos.x() - center.x());
        int dy = Math.abs(pos.y() - center.y());
        int dz = Math.abs(pos.z() - center.z());
        int edges = (dx == 2 ? 1 : 0) + (dy == 2 ? 1 : 0) + (dz == 2 ? 1 : 0);
        return level.m_8055_(pos) == state && dx <= 2 && dy <= 2 && dz <= 2 && edges >= 2;
    }
}
