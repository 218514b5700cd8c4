// Stand-in for Minecraft's Beardifier, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Extra terrain density around the structure pieces near one chunk: solid ground under each
 * piece and open air in its own space, fading out {@value #REACH} blocks around it.
 */
public class Beardifier implements DensityFunction {

    /** Horizontal distance over which a piece's effect fades to nothing. */
    private static final int REACH = 12;

    private final List<BoundingBox> pieces;

    public Beardifier(List<BoundingBox> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    /** The beardifier for one chunk: every structure piece that comes within reach of it. */
    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos pos) {
        int minX = pos.getMinBlockX() - REACH, minZ = pos.getMinBlockZ() - REACH;
        int maxX = pos.getMinBlockX() + 15 + REACH, maxZ = pos.getMinBlockZ() + 15 + REACH;
        List<BoundingBox> near = new ArrayList<>();
        // Every structure counts here, unlike Minecraft, which keeps only structures whose terrain
        // adaptation is not none.
        for (StructureStart start : structureManager.startsForStructure(pos, structure -> true)) {
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox box = piece.getBoundingBox();
                if (box.intersects(minX, minZ, maxX, maxZ)) near.add(box);
            }
        }
        return new Beardifier(near);
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        int x = context.blockX(), y = context.blockY(), z = context.blockZ();
        double density = 0;
        for (BoundingBox box : pieces) {
            int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
            int dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance >= REACH) continue;
            double weight = 1 - distance / REACH;
            if (y < box.minY()) {
                // Foundation: full just under the piece, fading with depth.
                density += weight * Math.max(0, 1 - (box.minY() - 1 - y) / (double) REACH);
            } else if (y <= box.maxY()) {
                density -= weight;
            }
        }
        return density;
    }
}
