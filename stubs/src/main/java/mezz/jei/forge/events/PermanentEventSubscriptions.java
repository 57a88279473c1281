// Stand-in for JEI Forge's PermanentEventSubscriptions: listeners JEI keeps on the Forge bus for the whole game.
package mezz.jei.forge.events;

import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class PermanentEventSubscriptions {
    private final IEventBus forgeEventBus;

    public PermanentEventSubscriptions(IEventBus forgeEventBus) {
        this.forgeEventBus = forgeEventBus;
    }

    public <E extends Event> void register(Class<E> eventType, Consumer<E> listener) {
        forgeEventBus.addListener(EventPriority.NORMAL, false, eventType, listener);
    }
}
