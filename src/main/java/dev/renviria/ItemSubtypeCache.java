package dev.renviria;

import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Per-Item memoization of {@code IIngredientHelper.hasSubtypes}, asked with a plain stack of the Item.
 */
public final class ItemSubtypeCache {

    /**
     * Cleared by JeiLoadProgress.begin, so each load asks the helper again.
     */
    private static final ConcurrentHashMap<Item, Boolean> HAS_SUBTYPES = new ConcurrentHashMap<>();

    private ItemSubtypeCache() {}

    public static void clear() {
        HAS_SUBTYPES.clear();
    }

    /**
     * Memoized {@code hasSubtypes}. The plain stack is built and asked once per Item. The first writer
     * wins, every caller returns the same value.
     */
    public static boolean hasSubtypes(IIngredientManager manager, Item item) {
        Boolean cached = HAS_SUBTYPES.get(item);
        if (cached != null) {
            return cached;
        }
        IIngredientHelper<ItemStack> helper = manager.getIngredientHelper(VanillaTypes.ITEM_STACK);
        // On a miss two threads may both compute here; putIfAbsent keeps the first answer and both
        // return it.
        boolean has = helper.hasSubtypes(new ItemStack(item));
        Boolean previous = HAS_SUBTYPES.putIfAbsent(item, has);
        return previous != null ? previous : has;
    }
}
