/*
 * Computes anvil outputs off the main thread for three cases, chosen in combine: a book applied to
 * a tool, an item repaired with material, and two items of the same kind merged. Each path builds
 * and returns a new stack, or ItemStack.f_41583_ when nothing would change. Book outputs take
 * their capability tag from a per-thread cache keyed by stack identity, which lasts until
 * clearScanCaches runs on the same thread.
 */
package dev.renviria;

import dev.renviria.mixin.nbt.CapabilityProviderAccess;
import dev.renviria.mixin.nbt.ItemStackTagAccess;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Worker-side anvil combine for book, material and twin-item recipes.
 */
public final class AnvilResult {
    private AnvilResult() {
    }

    /**
     * Drops this thread's cached capability tags.
     */
    public static void clearScanCaches() {
        CAPS_STORE.get().clear();
    }

    /**
     * The anvil output for {@code left} combined with {@code right}, or
     * {@link ItemStack#EMPTY} when nothing applies.
     */
    public static ItemStack combine(ItemStack left, ItemStack right) {
        if (left == null || right == null || left.m_41619_() || right.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Checked first, so a right-hand f_42690_ stack always goes to applyBook, even when the
        // left stack could also be repaired.
        if (right.m_150930_(Items.f_42690_)) {
            return applyBook(left, right);
        }
        // Both repair branches need left.m_41763_(). Material repair is tried first, so a right
        // stack that m_6832_ accepts never reaches the twin path.
        if (left.m_41763_() && left.m_41720_().m_6832_(left, right)) {
            return repairWithMaterial(left, right);
        }
        if (left.m_41763_() && left.m_150930_(right.m_41720_())) {
            return repairWithTwin(left, right);
        }
        return ItemStack.f_41583_;
    }

    /**
     * Merges the book's enchantments into the tool; equal levels go up by one,
     * and every level is capped at the enchantment's maximum.
     */
    private static ItemStack applyBook(ItemStack tool, ItemStack book) {
        Map<Enchantment, Integer> incoming = EnchantmentHelper.m_44831_(book);
        if (incoming.isEmpty()) {
            return ItemStack.f_41583_;
        }
        Map<Enchantment, Integer> current = new HashMap<>(EnchantmentHelper.m_44831_(tool));
        boolean changed = false;
        for (Map.Entry<Enchantment, Integer> entry : incoming.entrySet()) {
            Enchantment ench = entry.getKey();
            if (ench == null) {
                continue;
            }
            int level = entry.getValue();
            int prev = current.getOrDefault(ench, 0);
            // Equal levels step up by one, otherwise the higher level wins: tool 2 plus book 2
            // gives 3, and tool 3 plus book 1 keeps 3. The result is then capped at m_6586_.
            int target = (prev == level) ? level + 1 : Math.max(level, prev);
            int cap = ench.m_6586_();
            if (target > cap) {
                target = cap;
            }
            // changed is set whenever an entry passes, even if its level stays the same. Because
            // current grows inside this loop, later book entries are checked against the ones
            // accepted before them.
            if (target > 0 && fits(ench, tool, current)) {
                current.put(ench, target);
                changed = true;
            }
        }
        if (!changed) {
            return ItemStack.f_41583_;
        }
        ItemStack out = buildOutput(tool);
        EnchantmentHelper.m_44865_(current, out);
        out.m_41742_(AnvilMenu.m_39025_(Math.max(tool.m_41610_(), book.m_41610_())));
        return out;
    }

    /**
     * Builds the output from the tool's item, count, cached capability tag,
     * repair cost and a fresh compound holding the tool's tag entries.
     */
    private static ItemStack buildOutput(ItemStack tool) {
        // The capability tag comes from caps, so every output built from the same tool instance on
        // this thread gets the same CompoundTag object until clearScanCaches runs.
        ItemStack out = new ItemStack(tool.m_41720_(), tool.m_41613_(), caps(tool));
        out.m_41754_(tool.m_41612_());
        CompoundTag tag = ((ItemStackTagAccess) (Object) tool).renviria$getTag();
        if (tag != null) {
            // A new compound so the output does not share the tool's tag map;
            // the entry values themselves are shared.
            CompoundTag own = new CompoundTag();
            for (String key : tag.m_128431_()) {
                Tag value = tag.m_128423_(key);
                if (value != null) {
                    own.m_128365_(key, value);
                }
            }
            ((ItemStackTagAccess) (Object) out).renviria$setTag(own);
        }
        return out;
    }

    /** Cleared by clearScanCaches. */
    private static final ThreadLocal<IdentityHashMap<ItemStack, CompoundTag>> CAPS_STORE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private static CompoundTag caps(ItemStack tool) {
        IdentityHashMap<ItemStack, CompoundTag> cache = CAPS_STORE.get();
        // containsKey is used instead of a null check, so a null serialization is cached too and
        // not computed again.
        if (cache.containsKey(tool)) {
            return cache.get(tool);
        }
        CompoundTag tag = ((CapabilityProviderAccess) (Object) tool).renviria$serializeCaps();
        cache.put(tool, tag);
        return tag;
    }

    private static boolean fits(Enchantment candidate, ItemStack tool, Map<Enchantment, Integer> current) {
        // The candidate must accept the tool through m_6081_, unless the tool is itself an
        // f_42690_ stack. It must then pass m_44695_ against every other enchantment already
        // present.
        if (!candidate.m_6081_(tool) && !tool.m_150930_(Items.f_42690_)) {
            return false;
        }
        if (current.isEmpty()) {
            return true;
        }
        for (Enchantment existing : current.keySet()) {
            if (existing != candidate && !candidate.m_44695_(existing)) {
                return false;
            }
        }
        return true;
    }

    /** Material repair: each material item repairs up to a quarter of max durability. */
    private static ItemStack repairWithMaterial(ItemStack tool, ItemStack material) {
        // Each item repairs the smaller of the current damage and a quarter of m_41776_. With 100
        // max and 60 damage, three items take damage from 60 to 35, 10, then 0; with only two
        // items it stops at 10.
        int per = Math.min(tool.m_41773_(), tool.m_41776_() / 4);
        if (per <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack out = tool.m_41777_();
        int consumed = 0;
        int remaining = per;
        while (remaining > 0 && consumed < material.m_41613_()) {
            out.m_41721_(out.m_41773_() - remaining);
            consumed++;
            remaining = Math.min(out.m_41773_(), out.m_41776_() / 4);
        }
        if (consumed == 0) {
            return ItemStack.f_41583_;
        }
        out.m_41742_(AnvilMenu.m_39025_(Math.max(tool.m_41610_(), material.m_41610_())));
        return out;
    }

    /** Twin repair: combine durability plus a 12% maxDurability bonus. */
    private static ItemStack repairWithTwin(ItemStack tool, ItemStack twin) {
        // left and right are the remaining durability of each stack. With 100 max, tool damage 70
        // and twin damage 50: left 30, right 50, bonus 12, so newDamage is 8. The bonus uses the
        // twin's m_41776_ with integer division, so a max of 10 gives a bonus of 1.
        int left = tool.m_41776_() - tool.m_41773_();
        int right = twin.m_41776_() - twin.m_41773_();
        int bonus = twin.m_41776_() * 12 / 100;
        int newDamage = tool.m_41776_() - (left + right + bonus);
        if (newDamage < 0) {
            newDamage = 0;
        }
        // A result that is no lower than the tool's current damage gives no output; this also
        // covers a tool with no damage.
        if (newDamage >= tool.m_41773_()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = tool.m_41777_();
        out.m_41721_(newDamage);
        out.m_41742_(AnvilMenu.m_39025_(Math.max(tool.m_41610_(), twin.m_41610_())));
        return out;
    }
}
