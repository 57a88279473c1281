// Stand-in for FML's transformation service: before any game class loads, registers the mixin configs that mod files name.
package net.minecraftforge.fml.loading;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixins;

public class FMLServiceProvider implements ITransformationService {
    @Override
    public String name() {
        return "fml";
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
    }

    @Override
    public void initialize(IEnvironment environment) {
    }

    @Override
    public void beginScanning(IEnvironment environment) {
        for (ModFile file : ModFile.discover(FMLServiceProvider.class.getClassLoader())) {
            file.mixinConfigs().forEach(Mixins::addConfiguration);
        }
    }
}
