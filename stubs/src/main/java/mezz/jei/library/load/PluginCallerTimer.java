// Stand-in for JEI's PluginCallerTimer: times each plugin of a registration stage and reports slow ones.
package mezz.jei.library.load;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class PluginCallerTimer implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long SLOW_PLUGIN_MILLIS = 1000;

    private @Nullable String title;
    private @Nullable ResourceLocation pluginUid;
    private long startNanos;

    public void begin(String title, ResourceLocation pluginUid) {
        end();
        this.title = title;
        this.pluginUid = pluginUid;
        this.startNanos = System.nanoTime();
    }

    /**
     * Reports only after a plugin ends; JEI's timer also warns, from a background thread, while
     * one still runs.
     */
    public void end() {
        if (pluginUid == null) {
            return;
        }
        long millis = (System.nanoTime() - startNanos) / 1_000_000;
        if (millis >= SLOW_PLUGIN_MILLIS) {
            LOGGER.warn("{}: {} took {} ms", title, pluginUid, millis);
        } else {
            LOGGER.debug("{}: {} took {} ms", title, pluginUid, millis);
        }
        pluginUid = null;
        title = null;
    }

    @Override
    public void close() {
        end();
    }
}
