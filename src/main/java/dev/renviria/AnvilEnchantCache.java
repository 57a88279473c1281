package dev.renviria;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

import org.apache.logging.log4j.LogManager;

/**
 * Per-thread scratchpad for enchantment categories and tag ingredients that
 * repeat while one anvil recipe set is being scanned. It lives only between
 * {@link #enter()} and the matching {@link #exit()}; {@link #clear()} bumps an
 * epoch that makes every thread discard its tables on next use.
 */
public final class AnvilEnchantCache {
    /**
     * Shared by all threads; each Scan compares its own epoch with this before use, so clear()
     * from any thread takes effect on that thread's next call.
     */
    private static final AtomicInteger EPOCH = new AtomicInteger();
    private static final ThreadLocal<Scan> LOCAL = ThreadLocal.withInitial(Scan::new);
    /**
     * Only gates a one-time log line; two threads racing here may both log it.
     */
    private static volatile boolean marked;

    private AnvilEnchantCache() {
    }

    public static void enter() {
        Scan scan = LOCAL.get();
        // Sync before counting, so a stale epoch resets depth to 0 first; only the outermost enter
        // logs.
        scan.sync();
        scan.depth++;
        if (scan.depth == 1) {
            mark();
        }
    }

    public static void exit() {
        Scan scan = LOCAL.get();
        scan.sync();
        // An unmatched exit leaves depth at 0 instead of going negative, and the tables are wiped
        // whenever depth ends at 0.
        if (scan.depth > 0) {
            scan.depth--;
        }
        if (scan.depth == 0) {
            scan.wipe();
        }
    }

    public static boolean active() {
        Scan scan = LOCAL.get();
        scan.sync();
        return scan.depth > 0;
    }

    /**
     * The cached categories for this stack, keyed by its item when
     * {@link #followsItem} allows it and by stack identity otherwise.
     * {@code null} outside a scan or when nothing is cached.
     */
    public static Set<EnchantmentCategory> get(ItemStack stack) {
        Scan scan = LOCAL.get();
        scan.sync();
        if (scan.depth <= 0 || stack == null) {
            return null;
        }
        // Stacks whose tag holds only enchantment lists share one entry per item; others are keyed
        // by identity, so equal but distinct stacks miss.
        return followsItem(stack) ? scan.byItem.get(stack.m_41720_()) : scan.categories.get(stack);
    }

    public static void put(ItemStack stack, Set<EnchantmentCategory> categories) {
        Scan scan = LOCAL.get();
        scan.sync();
        if (scan.depth <= 0 || stack == null || categories == null) {
            return;
        }
        if (followsItem(stack)) {
            scan.byItem.put(stack.m_41720_(), categories);
        } else {
            scan.categories.put(stack, categories);
        }
    }

    /**
     * The ingredient remembered for this tag during the current scan, or
     * {@code null} outside a scan or when none was kept.
     */
    public static Ingredient tagIngredient(TagKey<Item> tag) {
        Scan scan = live();
        return scan == null || tag == null ? null : scan.byTag.get(tag);
    }

    public static void keepTagIngredient(TagKey<Item> tag, Ingredient ingredient) {
        Scan scan = live();
        // The first ingredient kept for a tag wins; later ones for the same tag are ignored.
        if (scan == null || tag == null || ingredient == null || scan.byTag.containsKey(tag)) {
            return;
        }
        // Mapped before resolving so the catch can remove exactly this mapping if resolving
        // throws.
        scan.byTag.put(tag, ingredient);
        Set<Item> items = new HashSet<>();
        // On failure, leave the ingredient unremembered rather than half-cached.
        try {
            for (ItemStack stack : ingredient.m_43908_()) {
                if (stack != null && !stack.m_41619_()) {
                    items.add(stack.m_41720_());
                }
            }
        } catch (RuntimeException bad) {
            scan.byTag.remove(tag, ingredient);
            throw bad;
        }
        // An empty resolution is stored as an empty set, so tagContains answers false, not null,
        // for it.
        scan.tagItems.put(ingredient, items.isEmpty() ? Set.of() : Set.copyOf(items));
    }

    /**
     * Whether a remembered tag ingredient resolves to this item. Null means it
     * was not remembered and the implementation must be asked.
     */
    public static Boolean tagContains(Ingredient ingredient, Item item) {
        Scan scan = live();
        if (scan == null || ingredient == null || item == null) {
            return null;
        }
        Set<Item> items = scan.tagItems.get(ingredient);
        return items == null ? null : items.contains(item);
    }

    public static void clear() {
        EPOCH.incrementAndGet();
    }

    /**
     * This thread's scan after an epoch check, or {@code null} when no scan is
     * active.
     */
    private static Scan live() {
        Scan scan = LOCAL.get();
        scan.sync();
        return scan.depth > 0 ? scan : null;
    }

    /**
     * True when the stack has no tag, an empty tag, a single tag that is
     * {@code Enchantments} or {@code StoredEnchantments}, or exactly those two.
     * Such stacks are cached per item; anything else is cached per stack.
     */
    private static boolean followsItem(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || tag.m_128456_()) {
            return true;
        }
        int keys = tag.m_128440_();
        // More than two keys can never match the allowed shapes.
        if (keys > 2) {
            return false;
        }
        boolean hasEnchantments = tag.m_128441_("Enchantments");
        boolean hasStoredEnchantments = tag.m_128441_("StoredEnchantments");
        // Example: Enchantments plus Damage is two keys but lacks StoredEnchantments, so that
        // stack is cached per stack.
        return keys == 1 ? hasEnchantments || hasStoredEnchantments : hasEnchantments && hasStoredEnchantments;
    }

    private static void mark() {
        if (marked) {
            return;
        }
        marked = true;
        LogManager.getLogger(AnvilEnchantCache.class).info(
                "JEI Async: reusing enchant categories for each tool during anvil and grindstone recipes");
    }

    /**
     * Each field is guarded by both {@code epoch} and {@code depth}; a stale
     * epoch wipes the tables before they are used.
     */
    private static final class Scan {
        private int depth;
        private int epoch;
        /**
         * Sized up front for the many stacks one scan can touch.
         */
        private final IdentityHashMap<ItemStack, Set<EnchantmentCategory>> categories = new IdentityHashMap<>(1024);
        private final IdentityHashMap<Item, Set<EnchantmentCategory>> byItem = new IdentityHashMap<>(1024);
        private final HashMap<TagKey<Item>, Ingredient> byTag = new HashMap<>();
        private final IdentityHashMap<Ingredient, Set<Item>> tagItems = new IdentityHashMap<>();

        private void wipe() {
            categories.clear();
            byItem.clear();
            byTag.clear();
            tagItems.clear();
        }

        private void sync() {
            int now = EPOCH.get();
            if (epoch != now) {
                epoch = now;
                // Resetting depth ends any scan open when clear() ran; its later exit is absorbed
                // by the depth guard.
                depth = 0;
                wipe();
            }
        }
    }
}
