// Stand-in for JEI's TypedItemStack: an item ingredient kept as item + tag (+ count), its ItemStack made lazily.
package mezz.jei.common.ingredients.itemStacks;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public abstract class TypedItemStack implements ITypedIngredient<ItemStack> {
    private volatile @Nullable ItemStack itemStackCache;

    public static ITypedIngredient<ItemStack> create(ItemStack ingredient) {
        Holder<Item> item = Holder.direct(ingredient.m_41720_());
        CompoundTag tag = copyTag(ingredient.m_41783_());
        int count = ingredient.m_41613_();
        if (count == 1) {
            return new NormalizedTypedItemStack(item, tag);
        }
        return new FullTypedItemStack(item, tag, count);
    }

    public static ITypedIngredient<ItemStack> create(ItemLike ingredient) {
        return new NormalizedTypedItemStack(Holder.direct(ingredient.m_5456_()), null);
    }

    /** A copy of the tag, or null for a missing or empty tag. */
    protected static @Nullable CompoundTag copyTag(@Nullable CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return null;
        }
        return tag.m_6426_();
    }

    @Override
    public final IIngredientType<ItemStack> getType() {
        return VanillaTypes.ITEM_STACK;
    }

    @Override
    public ItemStack getIngredient() {
        ItemStack cached = itemStackCache;
        if (cached == null) {
            cached = createItemStackUncached();
            itemStackCache = cached;
        }
        return cached;
    }

    @Override
    public Optional<ItemStack> getItemStack() {
        return Optional.of(getIngredient());
    }

    protected abstract ItemStack createItemStackUncached();

    protected abstract Item getItem();

    @Override
    public String toString() {
        return "TypedItemStack[" + getIngredient() + "]";
    }
}
