// Stand-in for Waystones' MutableWaystone API, written for this project: only what the mod calls.
package net.blay09.mods.waystones.api;

import net.minecraft.network.chat.Component;

/** A waystone whose name can be changed. */
public interface MutableWaystone {
    void setName(Component name);
}
