// Stand-in for the IUserInputHandler of JEI before 15.71 (compile-only; JEI 15.71 removed it for IInputTarget).
package mezz.jei.gui.input;

import java.util.Optional;

import mezz.jei.common.input.IInternalKeyMappings;

import net.minecraft.client.gui.screens.Screen;

public interface IUserInputHandler {
    Optional<IUserInputHandler> handleUserInput(Screen screen, UserInput input, IInternalKeyMappings keyBindings);

    default boolean handleMouseScrolled(double mouseX, double mouseY, double scrollDelta) {
        return false;
    }
}
