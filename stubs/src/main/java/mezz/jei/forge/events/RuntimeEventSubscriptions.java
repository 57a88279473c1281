// Stand-in for JEI Forge's RuntimeEventSubscriptions: listeners JEI's runtime adds on the Forge bus and drops when JEI stops.
package mezz.jei.forge.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class RuntimeEventSubscriptions {
    private final IEventBus forgeEventBus;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public RuntimeEventSubscriptions(IEventBus forgeEventBus) {
        this.forgeEventBus = forgeEventBus;
    }

    public <E extends Event> void register(Class<E> eventType, Consumer<E> listener) {
        listeners.add(listener);
        forgeEventBus.addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    public void clear() {
        for (Object listener : listeners) {
            forgeEventBus.unregister(listener);
        }
        listeners.clear();
    }
}
