package com.norlavio.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.EventFactory;

/** A small event bus on top of Fabric events: one Fabric event per mod event class,
 *  created on first {@link #listen}. */
public final class Events {

    /** Keyed by the exact mod event class. */
    private static final Map<Class<? extends com.norlavio.platform.Event>, net.fabricmc.fabric.api.event.Event<Listener>> EVENTS = new ConcurrentHashMap<>();

    private Events() { }

    /** Register `callback` for events of `type`. The returned `Runnable` disables the
     *  callback, since Fabric registrations cannot be removed. */
    public static synchronized <Stage extends com.norlavio.platform.Event> Runnable listen(
            Class<Stage> type, Consumer<Stage> callback) {
        var live = new AtomicReference<Consumer<Stage>>(callback);
        var event = EVENTS.computeIfAbsent(type, key -> EventFactory.createArrayBacked(
                Listener.class,
                listeners -> event2 -> {
                    for (var listener : listeners) {
                        listener.receive(event2);
                    }
                }));
        event.register(event2 -> {
            var consumer = live.get();
            if (consumer != null) consumer.accept(type.cast(event2));
        });
        return () -> live.set(null);
    }

    /** Publish `event` to the listeners of its exact class, in registration order. */
    public static <Stage extends com.norlavio.platform.Event> Stage post(Stage event) {
        var bus = EVENTS.get(event.getClass());
        if (bus != null) {
            bus.invoker().receive(event);
        }
        return event;
    }

    @FunctionalInterface
    private interface Listener {
        void receive(com.norlavio.platform.Event event);
    }
}
