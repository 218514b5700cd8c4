// Stand-in for Balm's BalmEvents, written for this project: only what the mod and the stand-in game call.
package net.blay09.mods.balm.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Event handlers by event class. */
public final class BalmEvents {
    private record Handler(Class<?> eventClass, Consumer<Object> consumer) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void onEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.add(new Handler(eventClass, (Consumer<Object>) handler));
    }

    /** Calls, in registration order, every handler whose event class the event is an instance of. */
    public void fireEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.eventClass().isInstance(event)) {
                handler.consumer().accept(event);
            }
        }
    }
}
