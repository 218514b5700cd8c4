// Stand-in for Balm's Balm entry point, written for this project: only what the mod calls.
package net.blay09.mods.balm.api;

import net.blay09.mods.balm.api.event.BalmEvents;

public final class Balm {
    private static final BalmEvents EVENTS = new BalmEvents();

    private Balm() {}

    public static BalmEvents getEvents() {
        return EVENTS;
    }
}
