// Stand-in for the GuiIconToggleButton of JEI before 15.71 (compile-only): an icon button that takes clicks as an input handler.
package mezz.jei.gui.elements;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.input.IUserInputHandler;
import mezz.jei.gui.input.UserInput;

import net.minecraft.client.gui.screens.Screen;

/**
 * Unlike JEI's class, it has no icons, drawing or isIconToggledOn, and keeps its area itself
 * instead of in a GuiIconButton.
 */
public abstract class GuiIconToggleButton {
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    protected abstract boolean onMouseClicked(UserInput input);

    public void updateBounds(ImmutableRect2i area) {
        this.area = area;
    }

    public ImmutableRect2i getArea() {
        return area;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return area.contains(mouseX, mouseY);
    }

    public IUserInputHandler createInputHandler() {
        return new IUserInputHandler() {
            @Override
            public Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keys) {
                return isMouseOver(input.getMouseX(), input.getMouseY()) && onMouseClicked(input) ? Optional.of(this) : Optional.empty();
            }
        };
    }
}
