// Stand-in for Minecraft's StructureStart, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

/** One generated instance of a structure: the chunk it starts in and its pieces. */
public class StructureStart {

    /** The start of nothing: no structure, no pieces. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    /** True if it has any piece. */
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int getReferences() {
        return references;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around all pieces; throws for a start without pieces. */
    public BoundingBox getBoundingBox() {
        // The box is rebuilt on every call, whereas Minecraft's start caches it after the first
        // call.
        List<BoundingBox> boxes = new ArrayList<>(pieces.size());
        for (StructurePiece piece : pieces) boxes.add(piece.getBoundingBox());
        return BoundingBox.encapsulatingBoxes(boxes)
                .orElseThrow(() -> new IllegalStateException("structure start has no pieces"));
    }

    /** Stand-in (the game passes more context): places the blocks of every piece that fall inside {@code box}. */
    public void placeInChunk(WorldGenLevel level, BoundingBox box) {
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            if (b.intersects(box.minX(), box.minZ(), box.maxX(), box.maxZ())) piece.postProcess(level, box);
        }
    }
}
