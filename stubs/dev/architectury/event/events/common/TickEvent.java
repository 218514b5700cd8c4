// Stand-in for Architectury's TickEvent, written for this project: only the server ticks.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface TickEvent<T> {
    /** Fired at the start of each server tick. */
    Event<Server> SERVER_PRE = EventFactory.createLoop(Server.class);
    /** Fired at the end of each server tick. */
    Event<Server> SERVER_POST = EventFactory.createLoop(Server.class);

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {}
}
