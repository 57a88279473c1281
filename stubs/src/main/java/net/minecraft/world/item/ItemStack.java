// Stand-in for Minecraft's ItemStack: an item with count, pop time, tag and capability data (no renderer).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class ItemStack extends CapabilityProvider<ItemStack> {
    // Built by its own constructor: static init must not run the (ItemLike, int, CompoundTag) constructor,
    // whose mixin handlers read static state set up after this field.
    public static final ItemStack f_41583_ = new ItemStack();

    private final Item item;
    private final CompoundTag capNBT;
    private int count;
    private int popTime;
    private CompoundTag tag;

    private ItemStack() {
        super(ItemStack.class);
        this.item = null;
        this.capNBT = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    public ItemStack(ItemLike item, int count, CompoundTag capNBT) {
        super(ItemStack.class);
        this.capNBT = capNBT;
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        this.forgeInit();
        if (this.item != null && this.item.isDamageable(this)) {
            this.m_41721_(this.m_41773_());
        }
    }

    private void forgeInit() {
        if (capNBT != null) {
            deserializeCaps(capNBT);
        }
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int m_41612_() {
        return popTime;
    }

    public void m_41754_(int popTime) {
        this.popTime = popTime;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41720_().isDamageable(this)) {
            m_41721_(m_41773_());
        }
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count, serializeCaps());
        copy.popTime = popTime;
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage > 0 && (tag == null || !tag.getBoolean("Unbreakable"));
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.getInt("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().putInt("Damage", Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41720_().maxDamage;
    }

    public boolean isRepairable() {
        return m_41720_().canRepair && m_41720_().isDamageable(this);
    }

    public int m_41610_() {
        return tag == null ? 0 : tag.getInt("RepairCost");
    }

    public void m_41742_(int cost) {
        m_41784_().putInt("RepairCost", cost);
    }

    public boolean m_41792_() {
        boolean enchanted = tag != null && !tag.getList("Enchantments", 10).isEmpty();
        return !m_41619_() && item.maxStackSize == 1 && item.maxDamage > 0 && !enchanted;
    }

    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag own = m_41784_();
        if (!(own.m_128423_("Enchantments") instanceof ListTag)) {
            own.m_128365_("Enchantments", new ListTag());
        }
        ((ListTag) own.m_128423_("Enchantments")).add(EnchantmentHelper.storeEnchantment(enchantment, level));
    }

    public Component m_41611_() {
        // Gives the description id as literal text and ignores a custom name; Minecraft returns
        // the tag's display Name if set, else a translatable component of that id.
        return Component.m_237113_(m_41720_().m_5524_());
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
