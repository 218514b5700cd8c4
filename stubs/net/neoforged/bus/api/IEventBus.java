// Stand-in for NeoForge's IEventBus, written for this project: only what the mod and the stand-in game call.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Adds a listener for the event type the consumer takes (read from the lambda, method
     * reference or class that implements it).
     */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls, in registration order, every listener whose event type the event is an instance of. */
    <T extends Event> T post(T event);
}
