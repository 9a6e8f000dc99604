// Stand-in for Fabric API's Event (Fabric API cannot be had here).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * A list of callbacks, called through {@link #invoker()}.
 *
 * <p>Callbacks are grouped in phases; a phase ordered before another has all its callbacks called
 * first. Within a phase, callbacks are called in registration order. Phases with no ordering
 * between them keep the order in which they were first named.
 */
public final class Event<T> {

    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;

    /** Callbacks by phase, phases in the order first named. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();

    /** For each phase, the phases that must come after it. */
    private final Map<Identifier, Set<Identifier>> before = new LinkedHashMap<>();

    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    /** The object that calls every callback. */
    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        // A null listener is accepted here, unlike Fabric API, which rejects it with an exception.
        phases.computeIfAbsent(phase, key -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Orders the callbacks of {@code first} before those of {@code second}. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) {
            throw new IllegalArgumentException("A phase cannot be ordered against itself: " + first);
        }
        phases.computeIfAbsent(first, key -> new ArrayList<>());
        phases.computeIfAbsent(second, key -> new ArrayList<>());
        before.computeIfAbsent(first, key -> new LinkedHashSet<>()).add(second);
        rebuild();
    }

    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : orderedPhases()) {
            all.addAll(phases.get(phase));
        }
        @SuppressWarnings("unchecked")
        T[] listeners = (T[]) Array.newInstance(type, all.size());
        invoker = invokerFactory.apply(all.toArray(listeners));
    }

    /** The phases sorted so that every ordering holds; a cycle is an error. */
    private List<Identifier> orderedPhases() {
        Map<Identifier, Integer> incoming = new LinkedHashMap<>();
        for (Identifier phase : phases.keySet()) {
            incoming.put(phase, 0);
        }
        for (Set<Identifier> later : before.values()) {
            for (Identifier phase : later) {
                incoming.merge(phase, 1, Integer::sum);
            }
        }
        List<Identifier> order = new ArrayList<>();
        while (order.size() < phases.size()) {
            Identifier next = null;
            for (Map.Entry<Identifier, Integer> entry : incoming.entrySet()) {
                if (entry.getValue() == 0 && !order.contains(entry.getKey())) {
                    next = entry.getKey();
                    break;
                }
            }
            if (next == null) {
                // A cycle throws here; Fabric API instead logs the cycle and still orders the
                // phases.
                throw new IllegalStateException("Event phases are ordered in a cycle: " + before);
            }
            order.add(next);
            for (Identifier phase : before.getOrDefault(next, Set.of())) {
                incoming.merge(phase, -1, Integer::sum);
            }
        }
        return order;
    }
}
