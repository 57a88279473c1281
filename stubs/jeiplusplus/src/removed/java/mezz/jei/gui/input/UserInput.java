// Stand-in for the UserInput of JEI before 15.71 (compile-only; JEI 15.71 has mezz.jei.common.input.UserInput).
package mezz.jei.gui.input;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Unlike JEI's, it holds no key modifiers or input type, only a simulate flag.
 */
public final class UserInput {
    private final InputConstants.Key key;
    private final double mouseX;
    private final double mouseY;
    private final boolean simulate;

    public UserInput(InputConstants.Key key, double mouseX, double mouseY, boolean simulate) {
        this.key = key;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.simulate = simulate;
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

    public boolean isSimulate() {
        return simulate;
    }

    public boolean isMouseInput() {
        return key.getType() == InputConstants.Type.MOUSE;
    }
}
