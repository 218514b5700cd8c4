// Stand-in for NeoForge's NeoForge class, written for this project: only the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game event bus (not a mod bus). */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {}
}
