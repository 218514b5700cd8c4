// Stand-in for Minecraft's LevelReader, written for this project: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a world: heights, biomes, chunks and its registries. */
public interface LevelReader extends BlockGetter {

    /** One above the topmost block of the column that counts for {@code type}. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    /**
     * The chunk at chunk coordinates {@code (x, z)} having reached {@code status}; when
     * {@code load} is false, null if it is not there yet.
     */
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    /** The full chunk at chunk coordinates {@code (x, z)}, generated if needed. */
    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    RegistryAccess registryAccess();
}
