// Stand-in for NeoForge's EventBus: calls each listener whose event type the posted event is, in the order they were added.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener<T extends Event>(Class<T> eventType, Consumer<T> consumer) {
        void accept(Event event) {
            if (eventType.isInstance(event)) consumer.accept(eventType.cast(event));
        }
    }

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener<>(eventType, consumer));
    }

    @Override
    public <T extends Event> T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
