package dev.renviria;

import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lifecycle subscribers for {@link RenviRiaMod}: MOD-bus subscribers under {@code Bus.MOD}, Forge-bus
 * subscribers under {@code Bus.FORGE}. The outer class is a namespace only.
 */
@SuppressWarnings("null")
final class ModLifecycleEvents {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Never instantiated; subscribers are found through the nested classes' annotations.
     */
    private ModLifecycleEvents() {}

    /** MOD-bus: common setup and config load. */
    @Mod.EventBusSubscriber(modid = RenviRiaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBus {

        private ModBus() {}

        /** Queues the mixin self-check during common setup. */
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Queued with enqueueWork so the check runs once, after parallel setup dispatch,
            // rather than on a mod-loading worker thread.
            event.enqueueWork(MixinSelfCheck::run);
        }

        /**
         * Logs the effective settings when this mod's config loads. The mod-id filter skips other
         * mods' configs.
         */
        @SubscribeEvent
        public static void onConfigLoading(ModConfigEvent.Loading event) {
            if (!event.getConfig().getModId().equals(RenviRiaMod.MOD_ID)) {
                return;
            }
            LOGGER.info(
                    "[async-diag] effective settings: threads={} recipeRowCapacity={}",
                    AsyncConfig.getThreadCount(),
                    AsyncConfig.getRecipeRowCapacity());
        }
    }

    /** Forge-bus: server-stopping pool shutdown. */
    @Mod.EventBusSubscriber(modid = RenviRiaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeBus {

        private ForgeBus() {}

        /** Releases the async worker pool when the server stops. */
        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
            // Also fires when a singleplayer world closes, since that runs an integrated server.
            AsyncPluginSupport.shutdown();
        }
    }
}
