package dev.renviria.mixin.compat;

import com.lingmu0.JeiPlusPlusMod.client.RecipeTreeFavorites;

import mezz.jei.common.Internal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Resolves the bookmark column count for the recipe tree favorites. The already
 * laid-out value wins; otherwise the JEI bookmark list config is read reflectively
 * through {@code getMaxColumns()} or, failing that, {@code maxColumns()}, with a
 * fallback of 9 columns.
 */
@Mixin(value = RecipeTreeFavorites.class, remap = false)
public abstract class RecipeTreeFavoritesMixin {

    @Shadow
    private static int laidOutBookmarkColumns() {
        throw new AssertionError();
    }

    /**
     * @reason Read the bookmark column count reflectively from the JEI config.
     */
    @Overwrite
    private static int bookmarkColumns() {
        int laidOut = laidOutBookmarkColumns();
        // Zero or less means no laid-out value yet, so the JEI config is read instead.
        if (laidOut > 0) {
            return laidOut;
        }

        int fallback = 9;
        try {
            Object bookmarkListConfig = Internal.getClientConfigs().getBookmarkListConfig();
            Object maxColumns;
            try {
                // getMaxColumns() is tried first. If the config class lacks it, maxColumns() is
                // tried, and its result is unwrapped through getValue() when that method exists.
                maxColumns = bookmarkListConfig.getClass().getMethod("getMaxColumns").invoke(bookmarkListConfig);
            } catch (ReflectiveOperationException ignored) {
                // If maxColumns() is missing too, this throws to the outer catch, which returns 9.
                maxColumns = bookmarkListConfig.getClass().getMethod("maxColumns").invoke(bookmarkListConfig);
                try {
                    maxColumns = maxColumns.getClass().getMethod("getValue").invoke(maxColumns);
                } catch (ReflectiveOperationException ignored2) {
                    // No getValue(): use the returned value as is.
                }
            }
            if (!(maxColumns instanceof Number maxColumnsNumber)) {
                return fallback;
            }
            // Clamped to at least 1, so a configured 0 or -3 gives 1 column.
            return Math.max(1, maxColumnsNumber.intValue());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }
}
