// Stand-in for JEI's ItemStackHelper: the ingredient helper of item stacks (uids from the item id plus subtype info).
package mezz.jei.library.plugins.vanilla.ingredients;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.util.ResourceLocationUtil;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class ItemStackHelper implements IIngredientHelper<ItemStack> {
    private SubtypeInterpreters subtypeInterpreters;
    private IPlatformRegistry<Item> itemRegistry;

    public ItemStackHelper(SubtypeInterpreters subtypeInterpreters, IPlatformRegistry<Item> itemRegistry) {
        this.subtypeInterpreters = subtypeInterpreters;
        this.itemRegistry = itemRegistry;
    }

    @Override
    public IIngredientType<ItemStack> getIngredientType() {
        return VanillaTypes.ITEM_STACK;
    }

    @Override
    public String getDisplayName(ItemStack ingredient) {
        return ingredient.m_41611_().getString();
    }

    /**
     * This stub does not check for an empty stack, while JEI's helper rejects an empty stack with
     * an exception.
     */
    @Override
    public String getUniqueId(ItemStack ingredient, UidContext context) {
        String id = getResourceLocation(ingredient).toString();
        String subtypeInfo = subtypeInterpreters.get(VanillaTypes.ITEM_STACK, ingredient)
            .map(interpreter -> interpreter.getLegacyStringSubtypeInfo(ingredient, context))
            .orElse("");
        return subtypeInfo.isEmpty() ? id : id + ":" + subtypeInfo;
    }

    @Override
    public boolean hasSubtypes(ItemStack ingredient) {
        return subtypeInterpreters.contains(VanillaTypes.ITEM_STACK, ingredient);
    }

    @Override
    public ResourceLocation getResourceLocation(ItemStack ingredient) {
        Item item = ingredient.m_41720_();
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key == null) {
            key = BuiltInRegistries.f_257033_.m_7981_(item);
        }
        return key != null ? key : new ResourceLocation("unregistered", ResourceLocationUtil.sanitizePath(String.valueOf(ingredient.m_41720_())));
    }

    @Override
    public ItemStack copyIngredient(ItemStack ingredient) {
        return ingredient.m_41777_();
    }

    @Override
    public boolean isValidIngredient(ItemStack ingredient) {
        return !ingredient.m_41619_();
    }

    @Override
    public boolean isIngredientOnServer(ItemStack ingredient) {
        return itemRegistry.contains(ingredient.m_41720_());
    }

    @Override
    public String getErrorInfo(@Nullable ItemStack ingredient) {
        if (ingredient == null) {
            return "null";
        }
        return ingredient + " (" + getResourceLocation(ingredient) + ")";
    }
}
