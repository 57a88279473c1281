// Stand-in for JEI's ClientInputHandler: JEI's input targets, reset when the screen changes.
package mezz.jei.gui.input;

import java.util.List;

import mezz.jei.common.input.IInputTarget;

public class ClientInputHandler {
    private final List<IInputTarget> targets;

    public ClientInputHandler(List<IInputTarget> targets) {
        this.targets = List.copyOf(targets);
    }

    /** A new screen drops any input that was under way. */
    public void onGuiChanged() {
        targets.forEach(IInputTarget::resetInput);
    }
}
