// Stand-in for Minecraft's ChunkGenerator, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.StandInFeatures;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Makes a dimension's terrain; knows its biome source. The chunk steps call, in order:
 * {@link #createStructures}, {@link #createReferences}, {@link #fillFromNoise},
 * {@link #buildSurface}, {@link #applyBiomeDecoration}.
 */
public abstract class ChunkGenerator {

    /** How far (in chunks) a structure start may reach from its chunk. */
    public static final int STRUCTURE_REACH = 8;

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * One above the topmost block that counts for {@code type} in the column at block
     * coordinates {@code (x, z)}, as this generator would make it.
     */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                                      RandomState random);

    /** A structure placement state for these structure sets, seed and noise. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets,
                                                    RandomState randomState, long seed) {
        List<Holder<StructureSet>> sets = new ArrayList<>();
        structureSets.listElements().forEach(sets::add);
        return new ChunkGeneratorStructureState(randomState, seed, sets);
    }

    /**
     * The nearest structure of {@code structures} to {@code pos}, searching {@code searchRadius}
     * placement regions out, with its position; null when none is found.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        // skipKnownStructures is ignored in this stub; Minecraft uses it to pass over starts that
        // were already located.
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Pair<BlockPos, Holder<Structure>> best = null;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            // Only random spread placements are searched here, unlike Minecraft, which also
            // searches concentric ring placements such as strongholds.
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement spread)) continue;
            List<Holder<Structure>> wanted = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (structures.contains(entry.structure())) wanted.add(entry.structure());
            }
            if (wanted.isEmpty()) continue;
            Pair<BlockPos, Holder<Structure>> found = nearestInSet(level, state, spread, wanted, pos, searchRadius);
            if (found != null && (best == null || found.getFirst().distSqr(pos) < best.getFirst().distSqr(pos))) {
                best = found;
            }
        }
        return best;
    }

    /**
     * The nearest start of {@code wanted} on the placement grid, ring by ring of regions around
     * {@code pos}: the nearest of the first ring holding one. Reads only the structure starts
     * step of the candidate chunks.
     */
    private static Pair<BlockPos, Holder<Structure>> nearestInSet(ServerLevel level, ChunkGeneratorStructureState state,
            RandomSpreadStructurePlacement spread, List<Holder<Structure>> wanted, BlockPos pos, int searchRadius) {
        int spacing = spread.spacing();
        int regionX = Math.floorDiv(pos.getX() >> 4, spacing), regionZ = Math.floorDiv(pos.getZ() >> 4, spacing);
        for (int ring = 0; ring <= searchRadius; ring++) {
            Pair<BlockPos, Holder<Structure>> best = null;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    ChunkPos candidate = spread.getPotentialStructureChunk(state.getLevelSeed(),
                            (regionX + dx) * spacing, (regionZ + dz) * spacing);
                    if (!spread.isStructureChunk(state, candidate.x, candidate.z)) continue;
                    ChunkAccess chunk = level.getChunk(candidate.x, candidate.z, ChunkStatus.STRUCTURE_STARTS, true);
                    for (Holder<Structure> structure : wanted) {
                        StructureStart start = chunk.getStartForStructure(structure.value());
                        if (start == null || !start.isValid()) continue;
                        // The result is the chunk's lowest corner at y 0; Minecraft reports the
                        // placement's locate position, by default the chunk's middle.
                        BlockPos at = new BlockPos(candidate.getMinBlockX(), 0, candidate.getMinBlockZ());
                        if (best == null || at.distSqr(pos) < best.getFirst().distSqr(pos)) best = Pair.of(at, structure);
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Structure starts step: for each structure set whose placement picks this chunk, the first
     * of its structures (in a weighted order drawn from the seed and chunk) that can start here.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager structureTemplateManager) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(structureState, pos.x, pos.z)) continue;
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.value().structures());
            RandomSource random = RandomSource.create(structureState.getLevelSeed() ^ pos.toLong() * 0x9E3779B97F4A7C15L);
            while (!entries.isEmpty()) {
                StructureSet.StructureSelectionEntry entry = pickWeighted(entries, random);
                entries.remove(entry);
                Structure structure = entry.structure().value();
                StructureStart start = structure.generate(registryAccess, this, biomeSource,
                        structureState.randomState(), structureTemplateManager, structureState.getLevelSeed(),
                        pos, 0, chunk, biome -> structure.biomes().contains(biome));
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    private static StructureSet.StructureSelectionEntry pickWeighted(
            List<StructureSet.StructureSelectionEntry> entries, RandomSource random) {
        int total = 0;
        for (StructureSet.StructureSelectionEntry entry : entries) total += Math.max(1, entry.weight());
        int roll = random.nextInt(total);
        for (StructureSet.StructureSelectionEntry entry : entries) {
            roll -= Math.max(1, entry.weight());
            if (roll < 0) return entry;
        }
        return entries.get(entries.size() - 1);
    }

    /**
     * Structure references step: notes in {@code chunk} every start within
     * {@value #STRUCTURE_REACH} chunks whose box reaches into it. {@code level} holds those chunks.
     */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX(), minZ = pos.getMinBlockZ();
        for (int dx = -STRUCTURE_REACH; dx <= STRUCTURE_REACH; dx++) {
            for (int dz = -STRUCTURE_REACH; dz <= STRUCTURE_REACH; dz++) {
                ChunkAccess other = level.getChunk(pos.x + dx, pos.z + dz, ChunkStatus.STRUCTURE_STARTS, false);
                if (other == null) continue;
                for (Map.Entry<Structure, StructureStart> start : other.getAllStarts().entrySet()) {
                    if (start.getValue().isValid()
                            && start.getValue().getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) {
                        chunk.addReferenceForStructure(start.getKey(), other.getPos().toLong());
                    }
                }
            }
        }
    }

    /** Noise step: fills the chunk's blocks from the terrain density and the structures' beardifier. */
    public abstract void fillFromNoise(RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /** Surface step: turns the top of the filled ground into the biome's surface blocks. */
    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager,
                                      RandomState randomState, ChunkAccess chunk);

    /**
     * Features step: step by decoration step, places the pieces of the structure starts reaching
     * into the chunk (within the chunk), then each feature of the chunk's biomes once, at the
     * chunk's lowest corner, into {@code level}, the region around it.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX(), minZ = pos.getMinBlockZ();
        BoundingBox box = new BoundingBox(minX, level.getMinBuildHeight(), minZ,
                minX + 15, level.getMaxBuildHeight() - 1, minZ + 15);
        BlockPos origin = new BlockPos(minX, level.getMinBuildHeight(), minZ);
        // The biomes of the chunk: one per 4x4 column, at its surface.
        Set<Biome> biomes = new LinkedHashSet<>();
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                int x = minX + qx * 4 + 2, z = minZ + qz * 4 + 2;
                biomes.add(level.getBiome(new BlockPos(x, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z), z)).value());
            }
        }
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            for (StructureStart start : structureManager.startsForStructure(pos, s -> s.step() == step)) {
                start.placeInChunk(level, box);
            }
            Set<StandInFeatures.Placed> features = new LinkedHashSet<>();
            for (Biome biome : biomes) features.addAll(biome.features(step));
            for (StandInFeatures.Placed feature : features) feature.place(level, origin);
        }
    }
}
