// Stand-in for JEI's IconButton: a button in an area that runs its action when clicked.
package mezz.jei.gui.elements;

import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.util.ImmutableRect2i;

public class IconButton {
    private final Runnable onPress;
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    public IconButton(Runnable onPress) {
        this.onPress = onPress;
    }

    public void updateBounds(ImmutableRect2i area) {
        this.area = area;
    }

    public ImmutableRect2i getArea() {
        return area;
    }

    /** Takes a mouse click inside the button: pressed when the simulated input is executed, or at once. */
    public IInputTarget createInputHandler() {
        return (screen, input, keys) -> {
            if (!input.isMouseInput() || !area.contains(input.getMouseX(), input.getMouseY())) {
                return Optional.empty();
            }
            if (input.isSimulate()) {
                return Optional.of(execute -> onPress.run());
            }
            onPress.run();
            return Optional.of(execute -> {
            });
        };
    }
}
