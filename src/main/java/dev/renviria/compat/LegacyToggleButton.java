package dev.renviria.compat;

import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.util.ImmutableRect2i;

/**
 * Stands in for JEI's removed {@code GuiIconToggleButton}: {@link JeiRemovedTypeRewrite} makes it the
 * superclass of JEI++'s recipe tree button, and {@link JeiPlusPlusBridge} takes its clicks as an input target.
 */
public abstract class LegacyToggleButton {

    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    /** Handles a click on the button; true when it was used. */
    protected abstract boolean onMouseClicked(UserInput input);

    public void updateBounds(ImmutableRect2i area) {
        this.area = area;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return area.contains(mouseX, mouseY);
    }

    public IInputTarget createInputHandler() {
        return (screen, input, keys) -> {
            if (!input.isMouseInput() || !isMouseOver(input.getMouseX(), input.getMouseY())) {
                return Optional.empty();
            }
            if (input.isSimulate()) {
                return Optional.of(this::onMouseClicked);
            }
            return onMouseClicked(input) ? Optional.of(ignored -> {
            }) : Optional.empty();
        };
    }
}
