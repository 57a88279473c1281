// Stand-in for JEI's UserInput: one key or mouse event, checked first in simulation and then executed.
package mezz.jei.common.input;

import com.mojang.blaze3d.platform.InputConstants;

public final class UserInput {
    public enum InputType {
        SIMULATE,
        EXECUTE,
        IMMEDIATE
    }

    private final InputConstants.Key key;
    private final double mouseX;
    private final double mouseY;
    private final int modifiers;
    private final InputType inputType;

    public UserInput(InputConstants.Key key, double mouseX, double mouseY, int modifiers, InputType inputType) {
        this.key = key;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.modifiers = modifiers;
        this.inputType = inputType;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public double getMouseX() {
        return mouseX;
    }

    public double getMouseY() {
        return mouseY;
    }

    public int getModifiers() {
        return modifiers;
    }

    public InputType getInputType() {
        return inputType;
    }

    public boolean isSimulate() {
        return inputType == InputType.SIMULATE;
    }

    public boolean isMouseInput() {
        return key.getType() == InputConstants.Type.MOUSE;
    }

    public UserInput withInputType(InputType type) {
        return new UserInput(key, mouseX, mouseY, modifiers, type);
    }
}
