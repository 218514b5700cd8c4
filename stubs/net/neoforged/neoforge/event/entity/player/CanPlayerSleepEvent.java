// Stand-in for NeoForge's CanPlayerSleepEvent, written for this project: only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted when a player tries to sleep in a bed, before the game decides whether he may. */
public class CanPlayerSleepEvent extends Event {
    /**
     * Unlike NeoForge's, it carries no bed position and no sleep problem to read or set.
     */
    private final ServerPlayer player;

    public CanPlayerSleepEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }
}
