/*
 * Hands out one shared TypedItemStack per Item for plain stacks while JeiLoadProgress reports
 * loading, and returns null in every other case so the caller builds its own ingredient.
 * internStack and internItem filter their input and pass a factory to internPlain. internPlain
 * first drains cleared slots, then reuses a live slot or creates a value and publishes it with
 * putIfAbsent. ENTERED is raised around the factory call, so an intern request made from inside it
 * returns null instead of recursing.
 */
package dev.renviria;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;

/**
 * Sharing rules for plain item ingredients while JEI is loading: ones with no
 * (or an empty) tag and a count of one, which are identical per item.
 *
 * <p>First one creates and stores, rest reuse it, weakly referenced so the map
 * can't pin anything.
 */
public final class TypedIngredientIntern {
    /**
     * True only while this thread is inside create, so any intern call the factory makes in turn
     * bails out with null.
     */
    private static final ThreadLocal<Boolean> ENTERED = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Every Slot registers here, so cleared slots are queued and expunge can drop their map
     * entries.
     */
    private static final ReferenceQueue<ITypedIngredient<ItemStack>> QUEUE = new ReferenceQueue<>();
    private static final ConcurrentHashMap<Item, Slot> PLAIN = new ConcurrentHashMap<>();
    /**
     * Lets mark log and call MixinApplied.mark once a created value has been published.
     */
    private static volatile boolean logged;

    private TypedIngredientIntern() {
    }

    public static void clear() {
        PLAIN.clear();
        while (QUEUE.poll() != null) {
        }
    }

    public static @Nullable ITypedIngredient<ItemStack> internStack(ItemStack stack) {
        if (stack == null || !JeiLoadProgress.isLoading() || ENTERED.get()) {
            return null;
        }

        CompoundTag tag = stack.m_41783_();
        // && binds tighter than ||, so null is returned when the tag is non-null and fails
        // m_128456_, or when m_41613_ is not 1.
        if (tag != null && !tag.m_128456_() || stack.m_41613_() != 1) {
            return null;
        }

        return internPlain(stack.m_41720_(), () -> TypedItemStack.create(stack));
    }

    public static @Nullable ITypedIngredient<ItemStack> internItem(ItemLike itemLike) {
        if (itemLike == null || !JeiLoadProgress.isLoading() || ENTERED.get()) {
            return null;
        }

        Item item = itemLike.m_5456_();
        return internPlain(item, () -> TypedItemStack.create(itemLike));
    }

    private static @Nullable ITypedIngredient<ItemStack> internPlain(Item item, Factory factory) {
        expunge();

        // A slot whose value has been collected is removed with remove(key, value), so a newer
        // slot for the same item is left alone.
        Slot slot = PLAIN.get(item);
        if (slot != null) {
            ITypedIngredient<ItemStack> shared = slot.get();
            if (shared != null) {
                return shared;
            }
            PLAIN.remove(item, slot);
        }

        ITypedIngredient<ItemStack> created = create(factory);
        Slot fresh = new Slot(item, created);
        // If another thread won the race with a live value, that value is returned and ours is
        // dropped; if its value is already gone, our fresh slot replaces it.
        Slot previous = PLAIN.putIfAbsent(item, fresh);
        if (previous != null) {
            ITypedIngredient<ItemStack> shared = previous.get();
            if (shared != null) {
                return shared;
            }
            PLAIN.put(item, fresh);
        }

        mark();
        return created;
    }

    private static ITypedIngredient<ItemStack> create(Factory factory) {
        ENTERED.set(Boolean.TRUE);
        try {
            return factory.create();
        } finally {
            ENTERED.set(Boolean.FALSE);
        }
    }

    private static void mark() {
        if (logged) {
            return;
        }

        logged = true;
        MixinApplied.mark("collect.TypedItemStackMixin");
        LogManager.getLogger(TypedIngredientIntern.class).info("JEI Async: sharing identical plain items so registration does not wrap every slot");
    }

    private static void expunge() {
        Object entry = QUEUE.poll();
        while (entry instanceof Slot slot) {
            PLAIN.remove(slot.item, slot);
            entry = QUEUE.poll();
        }
    }

    @FunctionalInterface
    private interface Factory {
        ITypedIngredient<ItemStack> create();
    }

    /**
     * Keeps the Item key so expunge can remove exactly this slot once its value is cleared.
     */
    private static final class Slot extends WeakReference<ITypedIngredient<ItemStack>> {
        private final Item item;

        private Slot(Item item, ITypedIngredient<ItemStack> value) {
            super(value, QUEUE);
            this.item = item;
        }
    }
}
