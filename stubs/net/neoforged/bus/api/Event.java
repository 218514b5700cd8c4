// Stand-in for NeoForge's bus Event, written for this project.
package net.neoforged.bus.api;

/** Base of everything posted on an {@link IEventBus}. */
public abstract class Event {
    protected Event() {}
}
