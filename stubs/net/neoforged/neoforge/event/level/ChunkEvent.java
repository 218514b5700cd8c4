// Stand-in for NeoForge's ChunkEvent, written for this project: only chunk loading.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final ChunkAccess chunk;
    private final LevelAccessor level;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        this.chunk = chunk;
        this.level = level;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** The level the chunk belongs to: a server level or the client's. */
    public LevelAccessor getLevel() {
        return level;
    }

    /** Posted when a chunk is loaded into a level. */
    public static class Load extends ChunkEvent {
        /**
         * Has no isNewChunk, unlike NeoForge's Load.
         */
        public Load(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
