// Stand-in for Fabric API's EventFactory (Fabric API cannot be had here).
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Makes events. */
public final class EventFactory {

    private EventFactory() {
    }

    /**
     * An event whose invoker is made by {@code invokerFactory} from the array of callbacks, and made
     * again on every registration.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
