// Stand-in for Minecraft's EnchantmentHelper: reads and writes a stack's enchantment list (ids through the enchantment registry).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return out;
        }
        for (Tag entry : tag.getList(listKey(stack), 10)) {
            CompoundTag compound = (CompoundTag) entry;
            Enchantment enchantment;
            try {
                enchantment = BuiltInRegistries.ENCHANTMENT.m_7745_(new ResourceLocation(compound.getString("id")));
            } catch (IllegalArgumentException badId) {
                enchantment = null;
            }
            if (enchantment != null) {
                out.put(enchantment, Math.max(0, Math.min(255, compound.getInt("lvl"))));
            }
        }
        return out;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey() != null) {
                list.add(storeEnchantment(entry.getKey(), entry.getValue()));
            }
        }
        // For a book an empty map removes StoredEnchantments here, while Minecraft removes only
        // the Enchantments key and leaves stored ones in place.
        if (!list.isEmpty()) {
            stack.m_41784_().m_128365_(listKey(stack), list);
        } else if (stack.m_41783_() != null) {
            stack.m_41783_().remove(listKey(stack));
        }
    }

    public static CompoundTag storeEnchantment(Enchantment enchantment, int level) {
        ResourceLocation id = BuiltInRegistries.ENCHANTMENT.m_7981_(enchantment);
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id == null ? "" : id.m_135827_() + ":" + id.m_135815_());
        tag.putShort("lvl", (short) level);
        return tag;
    }

    private static String listKey(ItemStack stack) {
        return stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments";
    }
}
