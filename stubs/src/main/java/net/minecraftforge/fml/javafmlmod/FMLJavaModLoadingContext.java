// Stand-in for FML's FMLJavaModLoadingContext: a mod's own event bus and the configs it registers.
package net.minecraftforge.fml.javafmlmod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** The configs registered so far, for the loader to load. */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}
