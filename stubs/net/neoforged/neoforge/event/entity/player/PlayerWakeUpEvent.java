// Stand-in for NeoForge's PlayerWakeUpEvent, written for this project: only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** Posted when a sleeping player wakes up. */
public class PlayerWakeUpEvent extends Event {
    private final Player player;

    /**
     * Carries no wakeImmediately or updateLevel flags, unlike NeoForge's.
     */
    public PlayerWakeUpEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
