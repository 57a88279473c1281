// Stand-in for JEI's NormalizedTypedItemStack: an item ingredient with its tag and a count of one.
package mezz.jei.common.ingredients.itemStacks;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class NormalizedTypedItemStack extends TypedItemStack {
    private final Holder<Item> itemHolder;
    private final @Nullable CompoundTag tag;

    public NormalizedTypedItemStack(Holder<Item> itemHolder, @Nullable CompoundTag tag) {
        this.itemHolder = itemHolder;
        this.tag = copyTag(tag);
    }

    @Override
    protected ItemStack createItemStackUncached() {
        ItemStack stack = new ItemStack(itemHolder.value(), 1);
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
