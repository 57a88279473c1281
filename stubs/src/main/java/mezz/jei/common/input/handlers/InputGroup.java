// Stand-in for JEI's InputGroup: input targets asked in order; the first that accepts wins.
package mezz.jei.common.input.handlers;

import java.util.List;
import java.util.Optional;

import mezz.jei.common.input.IInputTarget;
import mezz.jei.common.input.IInternalKeyMappings;
import mezz.jei.common.input.UserInput;
import mezz.jei.common.input.interaction.IInputInteraction;

import net.minecraft.client.gui.screens.Screen;

public class InputGroup implements IInputTarget {
    private final String name;
    private final List<IInputTarget> targets;

    public InputGroup(String name, IInputTarget[] targets) {
        this.name = name;
        this.targets = List.of(targets);
    }

    @Override
    public Optional<IInputInteraction> beginInput(Screen screen, UserInput input, IInternalKeyMappings keyBindings) {
        for (IInputTarget target : targets) {
            Optional<IInputInteraction> interaction = target.beginInput(screen, input, keyBindings);
            if (interaction.isPresent()) {
                return interaction;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (IInputTarget target : targets) {
            if (target.scroll(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void resetInput() {
        targets.forEach(IInputTarget::resetInput);
    }

    @Override
    public String toString() {
        return "InputGroup[" + name + "]";
    }
}
