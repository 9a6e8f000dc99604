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
    public static synchronized <E extends com.norlavio.platform.Event> Runnable listen(
            Class<E> type, Consumer<E> callback) {
        // Holding the callback in a reference lets the returned Runnable turn the registered
        // wrapper into a no-op, because the Fabric registration itself stays in place.
        var live = new AtomicReference<Consumer<E>>(callback);
        var bus = EVENTS.computeIfAbsent(type, key -> EventFactory.createArrayBacked(
                Listener.class,
                listeners -> event -> {
                    for (var listener : listeners) {
                        listener.receive(event);
                    }
                }));
        bus.register(event -> {
            var consumer = live.get();
            // The bus is keyed by `type`, so every event that reaches it has that class and the
            // cast cannot fail.
            if (consumer != null) consumer.accept(type.cast(event));
        });
        return () -> live.set(null);
    }

    /** Publish `event` to the listeners of its exact class, in registration order. */
    public static <E extends com.norlavio.platform.Event> E post(E event) {
        // Lookup is by exact runtime class, so listeners of a superclass or subclass are not
        // called. A class nobody has listened to has no bus yet, and the event is returned
        // untouched.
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
