// Stand-in for JEI++'s JeiPlusPlusConfig: its client options (whether the recipe tree is on).
package com.lingmu0.JeiPlusPlusMod;

import net.minecraftforge.common.ForgeConfigSpec;

public final class JeiPlusPlusConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue RECIPE_TREE_ENABLED = BUILDER.define("recipeTreeEnabled", true);
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private JeiPlusPlusConfig() {
    }
}
