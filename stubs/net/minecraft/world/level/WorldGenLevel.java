// Stand-in for Minecraft's WorldGenLevel, written for this project: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A world as seen by world generation: a server level or a region of it. */
public interface WorldGenLevel extends LevelAccessor {

    /** The server level this belongs to. */
    ServerLevel getLevel();

    long getSeed();
}
