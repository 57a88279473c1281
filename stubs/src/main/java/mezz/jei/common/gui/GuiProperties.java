// Stand-in for JEI's GuiProperties: the GUI bounds of a container screen, or null when it has none.
package mezz.jei.common.gui;

import mezz.jei.api.gui.handlers.IGuiProperties;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jetbrains.annotations.Nullable;

public final class GuiProperties implements IGuiProperties {
    private final Class<? extends Screen> screenClass;
    private final int guiLeft;
    private final int guiTop;
    private final int guiXSize;
    private final int guiYSize;
    private final int screenWidth;
    private final int screenHeight;

    public GuiProperties(Class<? extends Screen> screenClass, int guiLeft, int guiTop, int guiXSize, int guiYSize, int screenWidth, int screenHeight) {
        this.screenClass = screenClass;
        this.guiLeft = guiLeft;
        this.guiTop = guiTop;
        this.guiXSize = guiXSize;
        this.guiYSize = guiYSize;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public static @Nullable GuiProperties create(AbstractContainerScreen<?> screen) {
        if (screen.f_96543_ <= 0 || screen.f_96544_ <= 0 || screen.getXSize() <= 0 || screen.getYSize() <= 0) {
            return null;
        }
        return new GuiProperties(screen.getClass(), screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), screen.getYSize(), screen.f_96543_, screen.f_96544_);
    }

    @Override
    public Class<? extends Screen> getScreenClass() {
        return screenClass;
    }

    @Override
    public int getGuiLeft() {
        return guiLeft;
    }

    @Override
    public int getGuiTop() {
        return guiTop;
    }

    @Override
    public int getGuiXSize() {
        return guiXSize;
    }

    @Override
    public int getGuiYSize() {
        return guiYSize;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }
}
