// Stand-in for Minecraft's StoringChunkProgressListener, written for this project: only what the mod calls.
package net.minecraft.server.level.progress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Remembers the generation step of each chunk in the square around spawn, for the loading
 * screen to draw.
 */
public class StoringChunkProgressListener {

    private final int radius;
    private final Map<Long, ChunkStatus> statuses = new ConcurrentHashMap<>();
    private volatile ChunkPos spawnPos = new ChunkPos(0, 0);

    /** {@code radius}: how many chunks around the spawn chunk are tracked. */
    public StoringChunkProgressListener(int radius) {
        this.radius = radius;
    }

    public void updateSpawnPos(ChunkPos spawn) {
        this.spawnPos = spawn;
    }

    public void onStatusChange(ChunkPos pos, ChunkStatus status) {
        if (status == null) statuses.remove(pos.toLong());
        else statuses.put(pos.toLong(), status);
    }

    /** Side of the tracked square, in chunks. */
    public int getDiameter() {
        return radius * 2 + 1;
    }

    /**
     * The step of the chunk at {@code (x, z)} counted from the square's corner
     * (0..{@link #getDiameter()} - 1), or null if it has not started.
     */
    public ChunkStatus getStatus(int x, int z) {
        ChunkPos spawn = spawnPos;
        return statuses.get(ChunkPos.asLong(spawn.x + x - radius, spawn.z + z - radius));
    }

    /** Percentage (0..100) of the tracked chunks that are full. */
    public int getProgress() {
        int diameter = getDiameter();
        int full = 0;
        for (int x = 0; x < diameter; x++) {
            for (int z = 0; z < diameter; z++) {
                if (getStatus(x, z) == ChunkStatus.FULL) full++;
            }
        }
        return full * 100 / (diameter * diameter);
    }
}
