/*
 * Builds a single Forge config spec in a static initializer and exposes its three client values
 * through CLIENT. RenviRiaMod registers SPEC as the CLIENT config.
 */
package dev.renviria;

import net.minecraftforge.common.ForgeConfigSpec;

@SuppressWarnings("null")
public final class RenviRiaConfig {

    public static final ForgeConfigSpec SPEC;
    public static final Client CLIENT;

    static {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The order is required. The section is pushed first so that the values defined in the
        // Client constructor land under "loading". It is then popped, and only after that is the
        // spec built. Defining values after build would leave them out of SPEC.
        builder
                .comment("Plugin registration runs off the render thread.",
                        "A container opened before it finishes shows a progress bar.",
                        "Changes apply after a restart.")
                .push("loading");
        CLIENT = new Client(builder);
        builder.pop();
        SPEC = builder.build();
    }

    private RenviRiaConfig() {}

    public static class Client {
        public final ForgeConfigSpec.IntValue threads;
        public final ForgeConfigSpec.IntValue recipeRowCapacity;
        public final ForgeConfigSpec.BooleanValue deferFocusLinks;

        Client(final ForgeConfigSpec.Builder builder) {
            // A default of 0 falls inside the allowed 0 to 256 range. Values outside that range
            // fail the spec's range check.
            threads = builder
                    .comment("Worker threads. 0 uses the processor count, and at least 2.")
                    .defineInRange("threads", 0, 0, 256);
            deferFocusLinks = builder
                    .comment(
                            "Focus links hold the per-slot ingredient lists JEI matches clicked items against.",
                            "When this is on they are left out of recipe registration and are built once per recipe",
                            "on its first visibility query, then cached. Unqueried recipes hold nothing.",
                            "Recipe visibility results are unchanged.")
                    .define("deferFocusLinks", true);
            // The range is 1 to 1048576, with a default of 512.
            recipeRowCapacity = builder
                    .comment(
                            "Kept so existing config files still load.",
                            "Recipe rows are JEI's own maps. This value is not applied.")
                    .defineInRange("recipeRowCapacity", 512, 1, 1048576);
        }
    }

}
