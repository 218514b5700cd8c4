// Stand-in for Minecraft's ProtoChunk, written for this project: the stand-in game's chunk in generation.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/** A chunk going through the generation steps, before it becomes a level's {@link LevelChunk}. */
public class ProtoChunk extends ChunkAccess {

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, heightAccessor);
    }
}
