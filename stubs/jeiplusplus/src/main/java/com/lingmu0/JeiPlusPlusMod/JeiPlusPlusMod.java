// Stand-in for JEI++'s mod class: registers its client config.
package com.lingmu0.JeiPlusPlusMod;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("jeiplusplus")
public class JeiPlusPlusMod {
    public JeiPlusPlusMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.CLIENT, JeiPlusPlusConfig.SPEC);
    }
}
