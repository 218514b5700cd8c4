// Stand-in for Minecraft's StructureSet, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement grid, each with a weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {

    /** One structure of a set and how often it is picked. */
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
