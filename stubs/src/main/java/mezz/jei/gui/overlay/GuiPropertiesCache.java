// Stand-in for JEI's GuiPropertiesCache: the GUI properties of the screen an overlay was last laid out for.
package mezz.jei.gui.overlay;

import java.util.Optional;

import mezz.jei.api.gui.handlers.IGuiProperties;

import org.jetbrains.annotations.Nullable;

public class GuiPropertiesCache {
    private @Nullable IGuiProperties guiProperties;

    public void updateScreen(@Nullable IGuiProperties guiProperties) {
        this.guiProperties = guiProperties;
    }

    public boolean hasValidScreen() {
        return guiProperties != null;
    }

    public Optional<IGuiProperties> getGuiProperties() {
        return Optional.ofNullable(guiProperties);
    }
}
