// Stand-in for Fabric API's Event: keeps its listeners by phase; invoker() calls them in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    /** Phases in calling order, each with its listeners in registration order. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final T invoker;

    /** The factory turns the live listener sequence into the invoker that calls each of them. */
    public Event(Function<Iterable<T>, T> invokerFactory) {
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        this.invoker = invokerFactory.apply(this::listeners);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, key -> new ArrayList<>()).add(listener);
    }

    /** Puts the first phase before the second one if it is not already. */
    public void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        List<Identifier> order = new ArrayList<>(phases.keySet());
        if (!order.contains(firstPhase)) {
            order.add(firstPhase);
        }
        if (!order.contains(secondPhase)) {
            order.add(secondPhase);
        }
        if (order.indexOf(firstPhase) > order.indexOf(secondPhase)) {
            order.remove(firstPhase);
            order.add(order.indexOf(secondPhase), firstPhase);
        }
        Map<Identifier, List<T>> reordered = new LinkedHashMap<>();
        for (Identifier phase : order) {
            reordered.put(phase, phases.getOrDefault(phase, new ArrayList<>()));
        }
        phases.clear();
        phases.putAll(reordered);
    }

    private java.util.Iterator<T> listeners() {
        List<T> all = new ArrayList<>();
        phases.values().forEach(all::addAll);
        return all.iterator();
    }
}
