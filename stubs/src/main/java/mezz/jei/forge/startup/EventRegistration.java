// Stand-in for JEI Forge's EventRegistration: hooks JEI's GUI handlers to Forge's screen events.
package mezz.jei.forge.startup;

import mezz.jei.forge.events.RuntimeEventSubscriptions;
import mezz.jei.gui.events.GuiEventHandler;
import mezz.jei.gui.input.ClientInputHandler;
import mezz.jei.gui.startup.JeiEventHandlers;

import net.minecraftforge.client.event.ScreenEvent;

public final class EventRegistration {
    private EventRegistration() {
    }

    public static void registerEvents(RuntimeEventSubscriptions subscriptions, JeiEventHandlers eventHandlers) {
        GuiEventHandler guiEventHandler = eventHandlers.guiEventHandler();
        ClientInputHandler clientInputHandler = eventHandlers.clientInputHandler();
        // Only init and close are hooked here; JEI also hooks screen drawing, mouse and key
        // events.
        subscriptions.register(ScreenEvent.Init.Post.class, event -> {
            guiEventHandler.onGuiInit(event.getScreen());
            clientInputHandler.onGuiChanged();
        });
        subscriptions.register(ScreenEvent.Closing.class, event -> {
            guiEventHandler.onGuiClosed();
            clientInputHandler.onGuiChanged();
        });
    }
}
