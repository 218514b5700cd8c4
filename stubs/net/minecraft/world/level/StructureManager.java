// Stand-in for Minecraft's StructureManager, written for this project: only what the mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Finds structure starts through a world's chunks: a chunk's references name the chunks whose
 * starts reach into it. The field {@code level} keeps this name: the mod reads it through an
 * accessor mixin.
 */
public class StructureManager {

    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    /** The same lookups, read through a world generation region. */
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        // Takes any region; the game throws for a region of another level.
        return new StructureManager(region);
    }

    /** Valid starts whose pieces reach into this chunk, of structures passing {@code filter}. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> filter) {
        ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.STRUCTURE_REFERENCES, true);
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
            Structure structure = entry.getKey();
            if (!filter.test(structure)) continue;
            for (long ref : entry.getValue()) {
                // Absent origin chunks are skipped here; the game loads them to the starts status.
                ChunkAccess origin = level.getChunk(ChunkPos.getX(ref), ChunkPos.getZ(ref),
                        ChunkStatus.STRUCTURE_STARTS, false);
                StructureStart start = origin == null ? null : origin.getStartForStructure(structure);
                if (start != null && start.isValid()) out.add(start);
            }
        }
        return out;
    }

    /**
     * The start of a structure passing {@code predicate} that has a piece containing
     * {@code pos}, or {@link StructureStart#INVALID_START}.
     */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureStart start : startsForStructure(new ChunkPos(pos),
                structure -> predicate.test(registry.wrapAsHolder(structure)))) {
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
