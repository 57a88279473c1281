package dev.renviria;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Restores the client recipe manager from JEI's list of synced recipes.
 */
public final class ClientRecipes {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Per-thread nesting depth. Zero means reads are not ignored.
	 */
	private static final ThreadLocal<Integer> IGNORED_READS = ThreadLocal.withInitial(() -> 0);

	private ClientRecipes() {
	}

	/**
	 * Marks the next recipe read on this thread as ignored; calls nest.
	 */
	public static void ignoreNextRecipeRead() {
		IGNORED_READS.set(IGNORED_READS.get() + 1);
	}

	public static boolean ignoringRecipeRead() {
		return IGNORED_READS.get() > 0;
	}

	public static void endIgnoredRecipeRead() {
		int remaining = IGNORED_READS.get();
		// An unmatched end leaves the count at zero instead of going negative.
		if (remaining > 0) {
			IGNORED_READS.set(remaining - 1);
		}
	}

	/**
	 * Puts the synced recipes back into the manager when its recipe count differs from theirs.
	 */
	public static void restoreIfDrifted() {
		if (!Internal.hasClientSyncedRecipes()) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// Without a level there is no recipe manager to restore.
		if (level == null) {
			return;
		}

		List<Recipe<?>> synced = Internal.getClientSyncedRecipes();
		RecipeManager manager = level.m_7465_();

		// Equal sizes are taken as no drift, so the rebuild is skipped.
		if (manager.m_44051_().size() == synced.size()) {
			return;
		}

		// Keyed by m_6423_. A later recipe with the same key replaces the earlier one but keeps
		// its first position. Null entries are dropped.
		Map<ResourceLocation, Recipe<?>> unique = new LinkedHashMap<>();
		for (Recipe<?> recipe : synced) {
			if (recipe != null) {
				unique.put(recipe.m_6423_(), recipe);
			}
		}

		// The count is taken after duplicates are removed, so it can be below the synced size.
		LOGGER.info("JEI Async: restoring {} synced recipes before plugin registration", unique.size());
		manager.m_44024_(unique.values());
	}
}
