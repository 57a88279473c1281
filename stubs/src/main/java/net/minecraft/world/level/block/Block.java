// Stand-in for Minecraft's Block: a block that finds its item through the block-to-item map.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class Block implements ItemLike {
    private Item item;

    @Override
    public Item m_5456_() {
        if (item == null) {
            item = Item.m_41439_(this);
        }
        return item;
    }
}
