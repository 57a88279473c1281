package dev.renviria;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;

/**
 * Collects the item stacks the arcane anvil category is classified against: one plain stack per
 * registered Item, plus spell-container stacks from JEI's item list whose Item has no plain form
 * that already holds a spell or can be imbued.
 */
public final class IssItemScan {

    /**
     * Tag key checked by holdsSpell; either this key or LEGACY_KEY marks a stack as holding
     * spells.
     */
    private static final String SPELL_KEY = "irons_spellbooks:spell_container";

    private static final String LEGACY_KEY = "ISB_Spells";

    /**
     * Cached after the first successful lookup. While the class cannot be found it stays null and
     * the lookup is retried on every call.
     */
    private static volatile Method canImbue;

    private IssItemScan() {}

    /**
     * Returns a plain {@code new ItemStack(item)} for every registered item, plus at most one stack
     * per Item from JEI's list that holds a spell and is not already covered by its plain stack.
     */
    public static Collection<ItemStack> representative(Object ingredientManager) {
        // Keyed by Item instance and holds each Item's plain stack, so JEI stacks can be checked
        // against it.
        IdentityHashMap<Item, ItemStack> plain = new IdentityHashMap<>();
        ArrayList<ItemStack> stacks = new ArrayList<ItemStack>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ItemStack stack = new ItemStack(item);
            plain.put(item, stack);
            stacks.add(stack);
        }
        int extra = 0;
        // Marks each Item once, whether its JEI stack was added or skipped as covered, so at most
        // one JEI stack per Item is kept.
        IdentityHashMap<Item, Boolean> added = new IdentityHashMap<Item, Boolean>();
        for (Object value : allStacks(ingredientManager)) {
            if (!(value instanceof ItemStack)) {
                continue;
            }
            ItemStack stack = (ItemStack) value;
            // A stack without a spell is already represented by its Item's plain stack.
            if (stack.m_41619_() || !holdsSpell(stack)) {
                continue;
            }
            Item item = stack.m_41720_();
            if (added.containsKey(item)) {
                continue;
            }
            // The plain stack already covers an Item whose plain form holds a spell or can be imbued.
            ItemStack plainStack = plain.get(item);
            if (plainStack != null && (holdsSpell(plainStack) || canImbue(plainStack))) {
                // Marking the Item here skips its later JEI stacks without repeating the
                // reflective check.
                added.put(item, Boolean.TRUE);
                continue;
            }
            added.put(item, Boolean.TRUE);
            stacks.add(stack);
            // Counted only for the log line below.
            extra++;
        }
        LogManager.getLogger(IssItemScan.class).info(
                "JEI Async: arcane anvil classifies {} items and {} spell-container stacks",
                plain.size(), extra);
        return stacks;
    }

    /** A stack holds spells when its tag carries the spell-container key or the legacy {@code ISB_Spells} key. */
    private static boolean holdsSpell(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && (tag.m_128441_(SPELL_KEY) || tag.m_128441_(LEGACY_KEY));
    }

    /**
     * Returns false when the Utils class or method cannot be resolved or the call throws, so no
     * Item then counts as imbuable.
     */
    private static boolean canImbue(ItemStack stack) {
        Method method = canImbueMethod();
        if (method == null) {
            return false;
        }
        try {
            return (Boolean) method.invoke(null, stack);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Two threads may both resolve the method at once; each stores the same lookup result.
     */
    private static Method canImbueMethod() {
        Method method = canImbue;
        if (method == null) {
            try {
                Class<?> utils = Class.forName("io.redspace.ironsspellbooks.api.util.Utils");
                method = utils.getMethod("canImbue", ItemStack.class);
                canImbue = method;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return method;
    }

    /** JEI's item stacks, read reflectively through {@code getAllItemStacks()}. */
    private static Collection<Object> allStacks(Object ingredientManager) {
        // With a null manager only the plain stacks are returned.
        if (ingredientManager == null) {
            return List.of();
        }
        try {
            // Looked up on the runtime class, so no compile-time JEI type is needed here.
            Method method = ingredientManager.getClass().getMethod("getAllItemStacks");
            Object value = method.invoke(ingredientManager);
            if (value instanceof Collection<?>) {
                return (Collection<Object>) value;
            }
        } catch (ReflectiveOperationException e) {
            LogManager.getLogger(IssItemScan.class).warn(
                    "JEI Async: arcane anvil could not read JEI's item list ({})", e.getClass().getSimpleName());
        }
        // A result that is not a Collection, or a failed call, also ends here with an empty list.
        return List.of();
    }
}
