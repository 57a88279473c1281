// Stand-in for JEI Forge's ForgePluginFinder: instantiates the @JeiPlugin classes listed in the mods' scan data.
package mezz.jei.forge.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;

import net.minecraftforge.fml.ModLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ForgePluginFinder {
    private static final Logger LOGGER = LogManager.getLogger();

    private ForgePluginFinder() {
    }

    public static List<IModPlugin> getModPlugins() {
        List<IModPlugin> plugins = new ArrayList<>();
        for (String className : ModLoader.annotatedClasses(JeiPlugin.class)) {
            try {
                Class<?> type = Class.forName(className, true, ForgePluginFinder.class.getClassLoader());
                plugins.add(type.asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                LOGGER.error("Failed to load mod plugin: {}", className, e);
            }
        }
        return plugins;
    }
}
