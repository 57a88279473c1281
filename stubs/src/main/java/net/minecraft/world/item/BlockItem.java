// Stand-in for Minecraft's BlockItem: the item of a block, entered into and removed from the block-to-item map.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.put(m_40614_(), item);
    }

    public void removeFromBlockToItemMap(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.remove(m_40614_());
    }
}
