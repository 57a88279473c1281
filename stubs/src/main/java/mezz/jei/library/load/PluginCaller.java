// Stand-in for JEI's PluginCaller: runs one registration stage over every plugin, timing each and isolating failures.
package mezz.jei.library.load;

import java.util.List;
import java.util.function.Consumer;

import com.google.common.base.Stopwatch;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PluginCaller {
    private static final Logger LOGGER = LogManager.getLogger();

    private PluginCaller() {
    }

    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> func) {
        LOGGER.info("{}...", title);
        Stopwatch stopwatch = Stopwatch.createStarted();
        try (PluginCallerTimer timer = new PluginCallerTimer()) {
            for (IModPlugin plugin : plugins) {
                try {
                    timer.begin(title, plugin.getPluginUid());
                    func.accept(plugin);
                    timer.end();
                } catch (RuntimeException | LinkageError e) {
                    if (plugin instanceof VanillaPlugin) {
                        throw e;
                    }
                    LOGGER.error("Caught an error from mod plugin: {} {}", plugin.getClass(), plugin.getPluginUid(), e);
                }
            }
        }
        LOGGER.info("{} took {}", title, stopwatch);
    }
}
