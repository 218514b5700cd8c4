// Stand-in for Waystones' GenerateWaystoneNameEvent, written for this project: only what the mod and the stand-in game call.
package net.blay09.mods.waystones.api.event;

import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.network.chat.Component;

/** Fired when a new waystone needs a name; handlers may set one. */
public class GenerateWaystoneNameEvent {
    private final Waystone waystone;
    private Component name;

    /** @param name the name the waystone would get if no handler sets one (may be null) */
    public GenerateWaystoneNameEvent(Waystone waystone, Component name) {
        this.waystone = waystone;
        this.name = name;
    }

    public Waystone getWaystone() {
        return waystone;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }
}
