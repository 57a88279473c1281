/*
 * Forge constructs this class for mod id "renviria" and passes in its loading context. The
 * constructor logs the targeted JEI version, captures the worker environment, and registers the
 * client config spec.
 */
package dev.renviria;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point. Captures the worker environment and registers the client config.
 */
@Mod(RenviRiaMod.MOD_ID)
@SuppressWarnings("null")
public class RenviRiaMod {

    public static final String MOD_ID = "renviria";
    private static final Logger LOGGER = LogManager.getLogger();

    public RenviRiaMod(FMLJavaModLoadingContext context) {
        LOGGER.info("JEI Async loaded; targeting JEI {}", AsyncConfig.getTargetJeiVersion());
        WorkerEnvironment.capture();
        // A CLIENT-type config is loaded only on the client side.
        context.registerConfig(ModConfig.Type.CLIENT, RenviRiaConfig.SPEC);
    }
}
