// Stand-in for JEI's JeiEventHandlers: the GUI and input handlers JEI registers for the game's events.
package mezz.jei.gui.startup;

import mezz.jei.gui.events.GuiEventHandler;
import mezz.jei.gui.input.ClientInputHandler;

public record JeiEventHandlers(GuiEventHandler guiEventHandler, ClientInputHandler clientInputHandler) {
}
