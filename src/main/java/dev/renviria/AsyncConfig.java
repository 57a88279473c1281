package dev.renviria;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Runtime configuration.
 *
 * <p>Each setting can be overridden through a system property:
 * - {@code -Drenviria.threads=N}
 * - {@code -Drenviria.recipeRowCapacity=N}
 * - {@code -Drenviria.deferFocusLinks=true|false}
 */
public final class AsyncConfig {
    private AsyncConfig() {
    }

    /** The integration's target JEI version, read from the package's specification version. */
    public static String getTargetJeiVersion() {
        String specVersion = AsyncConfig.class.getPackage().getSpecificationVersion();
        // The package carries no specification version when the manifest gives none.
        return specVersion != null ? specVersion : "unknown (dev run)";
    }

    /**
     * Worker count.
     *
     * @return configured count, or {@code max(2, availableProcessors())} when it is not positive.
     */
    public static int getThreadCount() {
        // A minimum of 0 lets a property of 0 through, which then picks the processor-based
        // default.
        int raw = resolveInt("renviria.threads", RenviRiaConfig.CLIENT.threads, 0);
        if (raw <= 0) {
            return Math.max(2, Runtime.getRuntime().availableProcessors());
        }
        return raw;
    }

    /**
     * Recipe row capacity.
     *
     * @return configured capacity; a system property below 1 is ignored.
     */
    public static int getRecipeRowCapacity() {
        return resolveInt("renviria.recipeRowCapacity", RenviRiaConfig.CLIENT.recipeRowCapacity, 1);
    }

    /**
     * Whether focus links are deferred; defaults to true when the config is
     * not loaded.
     */
    public static boolean deferFocusLinks() {
        return resolveBoolean(
                "renviria.deferFocusLinks",
                RenviRiaConfig.CLIENT.deferFocusLinks,
                true);
    }

    private static boolean resolveBoolean(String property, ForgeConfigSpec.BooleanValue value,
                                          boolean fallback) {
        String raw = System.getProperty(property);
        if (raw != null) {
            // Any value other than "true" (ignoring case) reads as false; it never falls back to
            // the config.
            return Boolean.parseBoolean(raw.trim());
        }
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Resolves an int setting, letting a system property override the config.
     * Malformed or too small property values fall back to the config value, and
     * an unloaded config falls back to {@code minimum}.
     */
    private static int resolveInt(String property, ForgeConfigSpec.IntValue value, int minimum) {
        String raw = System.getProperty(property);
        if (raw != null) {
            try {
                int parsed = Integer.parseInt(raw.trim());
                // Example: a recipeRowCapacity property of 0 is ignored and the config value is
                // used.
                if (parsed >= minimum) {
                    return parsed;
                }
            } catch (NumberFormatException ignored) {
                // Fall back to the configuration value.
            }
        }
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            // For threads this is 0, which getThreadCount turns into max(2, processors).
            return minimum;
        }
    }
}
