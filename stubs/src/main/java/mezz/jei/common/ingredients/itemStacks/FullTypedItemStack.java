// Stand-in for JEI's FullTypedItemStack: an item ingredient with its tag and a count other than one.
package mezz.jei.common.ingredients.itemStacks;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class FullTypedItemStack extends TypedItemStack {
    private final Holder<Item> itemHolder;
    private final @Nullable CompoundTag tag;
    private final int count;

    public FullTypedItemStack(Holder<Item> itemHolder, @Nullable CompoundTag tag, int count) {
        this.itemHolder = itemHolder;
        this.tag = copyTag(tag);
        this.count = count;
    }

    @Override
    protected ItemStack createItemStackUncached() {
        ItemStack stack = new ItemStack(itemHolder.value(), count);
        if (tag != null) {
            stack.m_41751_(tag.m_6426_());
        }
        return stack;
    }

    @Override
    protected Item getItem() {
        return itemHolder.value();
    }
}
