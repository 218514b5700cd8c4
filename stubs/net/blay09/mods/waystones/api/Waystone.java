// Stand-in for Waystones' Waystone API, written for this project: only what the mod calls.
package net.blay09.mods.waystones.api;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Waystone {
    BlockPos getPos();

    ResourceKey<Level> getDimension();

    /** The waystone's name; null while it has none. */
    Component getName();
}
