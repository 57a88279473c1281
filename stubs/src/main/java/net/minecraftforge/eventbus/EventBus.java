// Stand-in for Forge eventbus's EventBus: dispatches posted events to listeners by event type, via reflection.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = owner; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) != statics) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must "
                            + (statics ? "" : "not ") + "be static to be registered with " + target);
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method
                            + " must take exactly one Event argument");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                listeners.add(new Listener(target, params[0], subscribe.priority(), subscribe.receiveCanceled(),
                        event -> invoke(method, receiver, event)));
            }
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner() == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        for (Method method : consumer.getClass().getMethods()) {
            // Only a class that itself declares accept with an Event subtype is recognised. A
            // lambda or method reference exposes only accept(Object), so it fails here, whereas
            // Forge works out the event type of such lambdas from their generic signature.
            if (method.getName().equals("accept") && method.getParameterCount() == 1 && !method.isBridge()
                    && method.getParameterTypes()[0] != Event.class
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                @SuppressWarnings("unchecked")
                Class<T> type = (Class<T>) method.getParameterTypes()[0];
                addListener(EventPriority.NORMAL, false, type, consumer);
                return;
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of " + consumer
                + "; use addListener(Class, Consumer)");
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                              Consumer<T> consumer) {
        listeners.add(new Listener(consumer, eventType, priority, receiveCanceled,
                event -> consumer.accept(eventType.cast(event))));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority));
        for (Listener listener : matching) {
            if (!event.isCanceled() || listener.receiveCanceled()) {
                listener.handler().accept(event);
            }
        }
        return event.isCanceled();
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + method, e);
        }
    }
}
