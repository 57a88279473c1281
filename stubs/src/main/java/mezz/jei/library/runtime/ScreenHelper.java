// Stand-in for JEI's ScreenHelper: the GUI bounds of container screens, which JEI draws beside.
package mezz.jei.library.runtime;

import java.util.Optional;

import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.runtime.IScreenHelper;
import mezz.jei.common.gui.GuiProperties;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class ScreenHelper implements IScreenHelper {
    @Override
    public <T extends Screen> Optional<IGuiProperties> getGuiProperties(T screen) {
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            return Optional.ofNullable(GuiProperties.create(containerScreen));
        }
        return Optional.empty();
    }
}
