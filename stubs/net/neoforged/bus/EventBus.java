// Stand-in for NeoForge's EventBus (NeoForge isn't served here): each listener gets the events of the type its Consumer takes, resolved with typetools as NeoForge does.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> consumer) {}
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    @Override public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) throw new IllegalArgumentException("Cannot resolve the event type of " + listener);
        listeners.add(new Listener(type, (Consumer<Event>) listener));
    }

    @Override public <T extends Event> T post(T event) {
        // Listeners run only in the order they were added; this stub has no priorities, unlike
        // NeoForge's bus.
        for (Listener l : listeners) if (l.type().isInstance(event)) l.consumer().accept(event);
        return event;
    }
}
