/*
 * Replaces parts of JEI's grindstone recipe generation while keeping JEI's recipe UIDs. The
 * redirect runs JEI's three-argument scan inside paired enter/exit calls on AnvilEnchantCache and
 * PlainStacks, and marks the mixin once. Disenchant recipes come from one list of enchantable
 * stacks built up front. Each enchantment tests every stack either through a per-category mask,
 * cached for the call, or through JEI's own canEnchant. Repair recipes are computed arithmetically
 * from max damage. Two ClassValue caches hold the reflective checks that decide per class whether
 * the mask shortcut may be used.
 */
package dev.renviria.mixin.collect;

import dev.renviria.AnvilEnchantCache;
import dev.renviria.MixinApplied;
import dev.renviria.PlainStacks;
import dev.renviria.mixin.nbt.ItemStackTagAccess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.util.RegistryUtil;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipe;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;
import mezz.jei.library.util.ResourceLocationUtil;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Optimises JEI's generated grindstone recipes without changing found/removed recipe UIDs.
 */
@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public class GrindstoneRecipeMakerMixin {

	/**
	 * Guards renviria$mark, so later scans skip the marker call and log lines.
	 */
	@Unique private static volatile boolean renviria$marked = false;

	/**
	 * Resolves to JEI's per-item enchantability check. It is the fallback whenever the category
	 * mask cannot be used for an item or enchantment.
	 */
	@Shadow
	private static boolean canEnchant(IPlatformRecipeHelper platformHelper, ItemStack originalItem, Enchantment enchantment, ResourceLocation enchantmentUid) { throw new AssertionError(); }

	/**
	 * Reused so every disenchant recipe built here gets the same UID JEI would give it.
	 */
	@Shadow
	private static ResourceLocation getDisenchantmentRecipeUid(ResourceLocation enchantmentUid, int level) { throw new AssertionError(); }

	/**
	 * Rewrites only the call site inside the two-argument getGrindstoneRecipes. The call on the
	 * line that returns below therefore reaches the three-argument overload directly and does not
	 * loop back here.
	 */
	@Redirect(
		method = "getGrindstoneRecipes(Lmezz/jei/api/runtime/IIngredientManager;Lmezz/jei/common/platform/IPlatformRecipeHelper;)Ljava/util/List;",
		at = @At(value = "INVOKE", target = "Lmezz/jei/library/plugins/vanilla/grindstone/GrindstoneRecipeMaker;getGrindstoneRecipes(Lmezz/jei/api/runtime/IIngredientManager;Lmezz/jei/common/platform/IPlatformRecipeHelper;Lnet/minecraft/world/inventory/GrindstoneMenu;)Ljava/util/List;"))
	private static List<IJeiGrindstoneRecipe> renviria$scanWithCategoryCache(IIngredientManager ingredientManager, IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu) {
		renviria$mark();
		dev.renviria.AnvilEnchantCache.enter();
		dev.renviria.PlainStacks.enter();
		// The finally block runs both exit calls even if the scan throws, so neither scope stays
		// entered after this method.
		try {
			return GrindstoneRecipeMaker.getGrindstoneRecipes(ingredientManager, platformHelper, grindstoneMenu);
		} finally {
			dev.renviria.AnvilEnchantCache.exit();
			dev.renviria.PlainStacks.exit();
		}
	}

	/**
	 * Build disenchant recipes from cached category masks and shared compounds, keeping JEI's order.
	 *
	 * @reason Replace the per-item enchant scan and compound clone with equivalent cached lookups.
	 */
	@Overwrite
	private static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu) {
		Registry<Enchantment> enchantmentRegistry = RegistryUtil.getRegistry(Registries.f_256762_);
		Registry<Item> itemRegistry = RegistryUtil.getRegistry(Registries.f_256913_);

		// Snapshot of the registry's m_123024_ stream. Recipes are appended in this order and,
		// within an enchantment, by level, which keeps JEI's ordering.
		List<Enchantment> enchantments = enchantmentRegistry.m_123024_().toList();

		// Plain stacks are built once for every item where m_41792_ holds and are reused for every
		// enchantment. Index i in this list lines up with index i in usesCategory and in every
		// mask.
		List<ItemStack> enchantable = new ArrayList<>();
		for (Item item : itemRegistry) {
			ItemStack stack = new ItemStack(item);
			if (stack.m_41792_()) {
				enchantable.add(stack);
			}
		}

		// False for an item whose class, or any superclass below Object, declares
		// canApplyAtEnchantingTable(ItemStack, Enchantment). Such items always go through
		// canEnchant.
		boolean[] usesCategory = new boolean[enchantable.size()];
		for (int i = 0; i < enchantable.size(); i++) {
			usesCategory[i] = renviria$itemUsesCategory.get(enchantable.get(i).m_41720_().getClass());
		}

		// Keyed by category identity. Enchantments sharing one category instance share one mask,
		// built on first use during this call only.
		Map<EnchantmentCategory, boolean[]> categoryMasks = new IdentityHashMap<>();
		List<IJeiGrindstoneRecipe> grindstoneRecipes = new ArrayList<>();
		for (Enchantment enchantment : enchantments) {
			// Enchantments where m_6589_ is true produce no recipes.
			if (enchantment.m_6589_()) {
				continue;
			}

			ResourceLocation enchantmentId = enchantmentRegistry.m_7981_(enchantment);
			boolean enchantUsesCategory = renviria$enchantUsesCategory.get(enchantment.getClass());
			// A null mask forces canEnchant for every item. This happens when the enchantment
			// class overrides either hook or has no f_44672_ category.
			boolean[] mask = (enchantUsesCategory && enchantment.f_44672_ != null)
				? renviria$categoryMask(enchantment.f_44672_, enchantable, usesCategory, categoryMasks)
				: null;

			List<ItemStack> supportedItems = new ArrayList<>();
			for (int i = 0; i < enchantable.size(); i++) {
				ItemStack stack = enchantable.get(i);
				boolean supported;
				// Example: for a mask-eligible enchantment, a sword whose class keeps the base
				// hook reads mask[i]. An item class that overrides the hook still calls canEnchant
				// for the same enchantment.
				if (mask != null && usesCategory[i]) {
					supported = mask[i];
				} else {
					supported = canEnchant(platformHelper, stack, enchantment, enchantmentId);
				}
				if (supported) {
					supportedItems.add(stack);
				}
			}

			// Levels are capped at 10. An m_6586_ result of 5 gives five recipes, 255 gives ten,
			// and 0 or less gives none. Enchantments with no supported item are also skipped.
			int levels = Math.min(enchantment.m_6586_(), 10);
			if (levels < 1 || supportedItems.isEmpty()) {
				continue;
			}

			// One empty bottom slot per supported item, shared by every level.
			List<ItemStack> bottomInputs = new ArrayList<>(supportedItems.size());
			for (int i = 0; i < supportedItems.size(); i++) {
				bottomInputs.add(ItemStack.f_41583_);
			}

			for (int level = 1; level <= levels; level++) {
				// Only the first supported item gets a real copy and the m_41663_ call. A new
				// stack is made each level, so each level has its own tag.
				ItemStack enchantedStack = supportedItems.get(0).m_41777_();
				enchantedStack.m_41663_(enchantment, level);

				// The same tag object, not a copy, is set on every other top input of this level.
				// Changing it on one stack changes it on all of them.
				CompoundTag sharedTag = ((ItemStackTagAccess) enchantedStack).renviria$getTag();
				List<ItemStack> topInputs = new ArrayList<>(supportedItems.size());
				topInputs.add(enchantedStack);
				for (int i = 1; i < supportedItems.size(); i++) {
					ItemStack shared = new ItemStack(supportedItems.get(i).m_41720_());
					((ItemStackTagAccess) shared).renviria$setTag(sharedTag);
					topInputs.add(shared);
				}

				ResourceLocation uid = getDisenchantmentRecipeUid(enchantmentId, level);
				// The result list is supportedItems itself: the plain, unenchanted stacks in the
				// same order as the top inputs.
				grindstoneRecipes.add(new GrindstoneRecipe(topInputs, bottomInputs, supportedItems, -1, -1, uid));
			}
		}
		return grindstoneRecipes.stream();
	}

	/**
	 * Returns the cached mask when present. Otherwise it evaluates m_7454_ only for items with
	 * usesCategory set; all other entries stay false and are never read by the caller.
	 */
	@Unique
	private static boolean[] renviria$categoryMask(EnchantmentCategory category, List<ItemStack> enchantable, boolean[] usesCategory, Map<EnchantmentCategory, boolean[]> masks) {
		boolean[] cached = masks.get(category);
		if (cached != null) {
			return cached;
		}
		boolean[] mask = new boolean[enchantable.size()];
		for (int i = 0; i < enchantable.size(); i++) {
			if (usesCategory[i]) {
				// An exception from one item is logged and counted as unsupported, so the rest of
				// the scan continues.
				try {
					mask[i] = category.m_7454_(enchantable.get(i).m_41720_());
				} catch (RuntimeException exception) {
					mask[i] = false;
					LogManager.getLogger(GrindstoneRecipeMakerMixin.class).error("Failed to check enchantment category {} for {}", category, enchantable.get(i).m_41720_(), exception);
				}
			}
		}
		// Stored even when every entry is false, so the category is never re-evaluated within this
		// call.
		masks.put(category, mask);
		return mask;
	}

	/**
	 * Whether {@code type} keeps the base {@code Enchantment} implementations of both
	 * enchantability hooks. A subclass that overrides either must always be re-queried,
	 * so it is ineligible for the category-mask shortcut in {@link #getDisenchantRecipes}.
	 */
	@Unique
	private static final ClassValue<Boolean> renviria$enchantUsesCategory = new ClassValue<Boolean>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			// If Enchantment itself does not declare a method by one of these names, the declarer
			// is null and the result is false. In that case the shortcut is never used.
			return renviria$declarer(type, "canEnchant", ItemStack.class) == Enchantment.class
				&& renviria$declarer(type, "canApplyAtEnchantingTable", ItemStack.class) == Enchantment.class;
		}
	};

	/**
	 * Cached per item class, so the reflective walk runs once per class rather than once per stack
	 * or enchantment.
	 */
	@Unique
	private static final ClassValue<Boolean> renviria$itemUsesCategory = new ClassValue<Boolean>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			return renviria$declarer(type, "canApplyAtEnchantingTable", ItemStack.class, Enchantment.class) == null;
		}
	};

	/**
	 * Walks from type up the superclass chain, stopping before Object. It returns the first class
	 * that declares a method with this exact name and these parameter types, at any visibility, or
	 * null if none does. Interfaces are not searched.
	 */
	@Unique
	private static Class<?> renviria$declarer(Class<?> type, String name, Class<?>... parameters) {
		Class<?> current = type;
		while (current != null && current != Object.class) {
			try {
				return current.getDeclaredMethod(name, parameters).getDeclaringClass();
			} catch (NoSuchMethodException ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Build one self-repair grindstone recipe per damageable, repairable item: two copies
	 * of the item at 75% damage combine into one stack with their summed durability plus
	 * a 5% bonus. The result stacks are built directly, without the grindstone menu.
	 *
	 * @reason Build repair results directly instead of running them through the grindstone menu.
	 */
	@Overwrite
	private static Stream<IJeiGrindstoneRecipe> getRepairRecipes(IPlatformRecipeHelper platformHelper, IIngredientManager ingredientManager, GrindstoneMenu grindstoneMenu) {
		// Any null argument yields no repair recipes instead of an exception.
		if (platformHelper == null || ingredientManager == null || grindstoneMenu == null) {
			return Stream.empty();
		}

		Registry<Item> items = RegistryUtil.getRegistry(Registries.f_256913_);

		List<IJeiGrindstoneRecipe> recipes = new ArrayList<>();
		for (Item item : items) {
			// Only damageable items that can be repaired.
			ItemStack plain = new ItemStack(item);
			if (!plain.m_41763_()) {
				continue;
			}
			if (!plain.isRepairable()) {
				continue;
			}
			int max = plain.m_41776_();
			// Both inputs are shown at 75% damage.
			int damage = max * 3 / 4;
			if (damage <= 0) {
				continue;
			}
			ItemStack top = plain.m_41777_();
			top.m_41721_(damage);
			ItemStack bottom = top.m_41777_();

			int remain = max - damage;
			int repaired = max - (remain + remain + max * 5 / 100);
			// Clamped so the output never receives negative damage.
			if (repaired < 0) {
				repaired = 0;
			}
			// Skip items where combining would not reduce the damage.
			if (repaired >= damage) {
				continue;
			}
			ItemStack output = plain.m_41777_();
			// When repaired is 0, the output stays an undamaged copy of the plain stack.
			if (repaired > 0) {
				output.m_41721_(repaired);
			}

			// The UID path is built from m_5524_ in the minecraft namespace, so each item keeps a
			// stable UID across runs.
			String uidPath = ResourceLocationUtil.sanitizePath("/grindstone.self_repair." + item.m_5524_());
			recipes.add(new GrindstoneRecipe(
				List.of(top),
				List.of(bottom),
				List.of(output),
				-1, -1,
				new ResourceLocation("minecraft", uidPath)
			));
		}

		return recipes.stream();
	}

	@Unique
	private static void renviria$mark() {
		// The flag is checked before it is set. A second call after the first returns without
		// marking or logging.
		if (renviria$marked) {
			return;
		}
		renviria$marked = true;
		dev.renviria.MixinApplied.mark("collect.GrindstoneRecipeMakerMixin");
		LogManager.getLogger(GrindstoneRecipeMakerMixin.class).info("JEI Async: grindstone disenchant recipes reuse enchant categories and one plain result per level");
		LogManager.getLogger(GrindstoneRecipeMakerMixin.class).info("JEI Async: grindstone results are built without the grindstone menu");
		LogManager.getLogger(GrindstoneRecipeMakerMixin.class).info("JEI Async: grindstone enchanted stacks share one compound per enchantment level");
	}
}
