// Stand-in for Tinkers with Enchants' AnvilEnchantHandler: puts a book's stored enchantments on a tool, logging both names at debug.
package t.tinkerswithenchants.events;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnvilEnchantHandler {
    private static final Logger LOGGER = LogManager.getLogger("tinkerswithenchants");

    public static ItemStack enchant(ItemStack tool, ItemStack book) {
        String toolName = tool.m_41611_().getString();
        String bookName = book.m_41611_().getString();
        LOGGER.debug("Anvil enchanting [{}] with [{}]", toolName, bookName);
        ItemStack result = tool.m_41777_();
        ListTag enchantments = result.m_41784_().getList("Enchantments", 10);
        for (Tag stored : book.m_41784_().getList("StoredEnchantments", 10)) {
            enchantments.add(stored.m_6426_());
        }
        result.m_41784_().m_128365_("Enchantments", enchantments);
        return result;
    }
}
