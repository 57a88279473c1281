// Stand-in for JEI's GuiEventHandler: follows the open screen so JEI's overlay can attach to it.
package mezz.jei.gui.events;

import net.minecraft.client.gui.screens.Screen;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;

public class GuiEventHandler {
    @Nullable
    private volatile Screen screen;

    public void onGuiInit(Screen screen) {
        LogManager.getLogger().info("JEI's GUI follows {} on the {}", screen, Thread.currentThread().getName());
        this.screen = screen;
    }

    public void onGuiClosed() {
        this.screen = null;
    }

    @Nullable
    public Screen getScreen() {
        return screen;
    }
}
