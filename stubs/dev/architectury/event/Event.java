// Stand-in for Architectury's Event, written for this project: only what the mod and the stand-in game call.
package dev.architectury.event;

/**
 * An event holding listeners of type {@code T}. {@link #invoker()} is a {@code T} that calls every
 * registered listener in registration order.
 */
public interface Event<T> {
    /** The object the host calls to fire the event. */
    T invoker();

    void register(T listener);
}
