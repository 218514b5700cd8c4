// Part of the stand-in game, not a Minecraft class: the stand-in overworld's structures and
// structure sets (villages and the landmarks the mod names), laid out from the seed.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The set {@code minecraft:villages} (random spread, spacing 34, separation 8) of the five
 * village types, tagged {@code #minecraft:village}, and one set per landmark, with the game's
 * spacings and salts. A village is a meeting point, two to four streets leaving it (each one to
 * three straight pieces) and plank huts along them, all on the ground height of its middle;
 * a landmark is one walled shell.
 */
public final class StandInStructures {

    private StandInStructures() {
    }

    /** Fills the structure and structure set registries of a world whose biomes are {@code biomes}. */
    public static void register(MappedRegistry<Structure> structures, MappedRegistry<StructureSet> sets,
                                Registry<Biome> biomes) {
        List<Structure> villages = new ArrayList<>();
        List<StructureSet.StructureSelectionEntry> villageEntries = new ArrayList<>();
        for (String type : List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            ResourceKey<Biome> home = switch (type) {
                case "desert" -> Biomes.DESERT;
                case "savanna" -> Biomes.SAVANNA;
                case "snowy" -> Biomes.SNOWY_PLAINS;
                case "taiga" -> Biomes.TAIGA;
                default -> Biomes.PLAINS;
            };
            Village village = new Village(biomes(biomes, home), type);
            villages.add(village);
            villageEntries.add(new StructureSet.StructureSelectionEntry(structure(structures, "village_" + type, village), 1));
        }
        structures.bindTag(TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village")), villages);
        set(sets, "villages", villageEntries, new RandomSpreadStructurePlacement(34, 8, 10387312));

        landmark(structures, sets, biomes, "desert_pyramid", "desert_pyramids", 32, 8, 14357617, Biomes.DESERT);
        landmark(structures, sets, biomes, "igloo", "igloos", 32, 8, 14357618, Biomes.SNOWY_PLAINS);
        landmark(structures, sets, biomes, "jungle_pyramid", "jungle_temples", 32, 8, 14357619, Biomes.JUNGLE);
        // Minecraft's outpost set also uses a frequency of 0.2 and keeps ten chunks away from
        // villages. This stub does neither, so outposts are tried at every spread spot.
        landmark(structures, sets, biomes, "pillager_outpost", "pillager_outposts", 32, 8, 165745296,
                Biomes.PLAINS, Biomes.DESERT, Biomes.SAVANNA, Biomes.SNOWY_PLAINS, Biomes.TAIGA);
        // Minecraft's mansions start in dark forests; this stub uses plain forest.
        landmark(structures, sets, biomes, "mansion", "woodland_mansions", 80, 20, 10387319, Biomes.FOREST);
        landmark(structures, sets, biomes, "ruined_portal", "ruined_portals", 40, 15, 34222645,
                Biomes.BEACH, Biomes.FOREST, Biomes.TAIGA, Biomes.BADLANDS, Biomes.WINDSWEPT_HILLS);
    }

    @SafeVarargs
    private static void landmark(MappedRegistry<Structure> structures, MappedRegistry<StructureSet> sets,
                                 Registry<Biome> biomes, String id, String setId, int spacing, int separation, int salt,
                                 ResourceKey<Biome>... homes) {
        Holder<Structure> holder = structure(structures, id, new Landmark(biomes(biomes, homes), id));
        set(sets, setId, List.of(new StructureSet.StructureSelectionEntry(holder, 1)),
                new RandomSpreadStructurePlacement(spacing, separation, salt));
    }

    private static Holder<Structure> structure(MappedRegistry<Structure> structures, String id, Structure structure) {
        return structures.register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)),
                structure);
    }

    private static void set(MappedRegistry<StructureSet> sets, String id,
                            List<StructureSet.StructureSelectionEntry> entries, RandomSpreadStructurePlacement placement) {
        sets.register(ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.withDefaultNamespace(id)),
                new StructureSet(entries, placement));
    }

    @SafeVarargs
    private static HolderSet<Biome> biomes(Registry<Biome> biomes, ResourceKey<Biome>... keys) {
        List<Holder<Biome>> holders = new ArrayList<>();
        for (ResourceKey<Biome> key : keys) holders.add(biomes.getHolder(key).orElseThrow());
        return HolderSet.direct(holders);
    }

    /** The ground height (the top block, or the water surface) at a column, as the generator makes it. */
    private static int groundY(Structure.GenerationContext context, int x, int z) {
        return context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState()) - 1;
    }

    /** A piece of {@code template} with its corner at {@code (x, y, z)}, its box the template's size. */
    private static PoolElementStructurePiece piece(Structure.GenerationContext context, String template,
                                                   int x, int y, int z) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(template);
        Vec3i size = context.structureTemplateManager().getOrCreate(location).getSize();
        return new PoolElementStructurePiece(context.structureTemplateManager(), new SinglePoolElement(location),
                new BlockPos(x, y, z), Rotation.NONE,
                new BoundingBox(x, y, z, x + size.getX() - 1, y + size.getY() - 1, z + size.getZ() - 1));
    }

    /** A village of one type, laid out around the middle of its start chunk. */
    static final class Village extends Structure {

        private static final int[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

        private final String type;

        Village(HolderSet<Biome> biomes, String type) {
            super(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES);
            this.type = type;
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            ChunkPos chunk = context.chunkPos();
            int cx = chunk.getMiddleBlockX(), cz = chunk.getMiddleBlockZ();
            int y = groundY(context, cx, cz);
            RandomSource random = RandomSource.create(context.seed() ^ chunk.toLong() * 0x9E3779B97F4A7C15L ^ 10387312L);
            String base = "village/" + type + "/";
            List<StructurePiece> pieces = new ArrayList<>();
            pieces.add(piece(context, base + "town_centers/" + type + "_meeting_point", cx - 4, y, cz - 4));
            // Two to four of the four sides get a street, in a shuffled order.
            int[] order = {0, 1, 2, 3};
            for (int i = 3; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
            int streets = 2 + random.nextInt(3);
            for (int s = 0; s < streets; s++) {
                int dx = DIRECTIONS[order[s]][0], dz = DIRECTIONS[order[s]][1];
                int from = 5;
                int segments = 1 + random.nextInt(3);
                for (int k = 0; k < segments; k++) {
                    int length = 10 + random.nextInt(9);
                    if (!street(context, pieces, base, cx, cz, y, dx, dz, from, length, random)) break;
                    from += length;
                }
            }
            return Optional.of(new GenerationStub(new BlockPos(cx, y, cz), pieces));
        }

        /** One straight street piece {@code from}..{@code from + length - 1} blocks out from the middle, with huts. */
        private boolean street(GenerationContext context, List<StructurePiece> pieces, String base, int cx, int cz,
                               int y, int dx, int dz, int from, int length, RandomSource random) {
            boolean alongX = dx != 0;
            int a0 = from, a1 = from + length - 1;
            int minX = alongX ? Math.min(cx + dx * a0, cx + dx * a1) : cx - 1;
            int minZ = alongX ? cz - 1 : Math.min(cz + dz * a0, cz + dz * a1);
            PoolElementStructurePiece street = piece(context,
                    base + "streets/" + type + "_street_" + (alongX ? "x" : "z") + "_" + length,
                    minX, y, minZ);
            if (overlaps(pieces, street.getBoundingBox())) return false;
            pieces.add(street);
            // Huts every seven blocks on alternating sides, their doors onto the street.
            int side = random.nextInt(2);
            for (int a = 1; a + 5 <= length; a += 7, side ^= 1) {
                int hx, hz;
                String door;
                if (alongX) {
                    hx = minX + a;
                    hz = side == 0 ? cz + 2 : cz - 6;
                    door = side == 0 ? "north" : "south";
                } else {
                    hz = minZ + a;
                    hx = side == 0 ? cx + 2 : cx - 6;
                    door = side == 0 ? "west" : "east";
                }
                PoolElementStructurePiece house = piece(context, base + "houses/" + type + "_small_house_" + door,
                        hx, y, hz);
                if (!overlaps(pieces, house.getBoundingBox())) pieces.add(house);
            }
            return true;
        }

        private static boolean overlaps(List<StructurePiece> pieces, BoundingBox box) {
            for (StructurePiece piece : pieces) {
                BoundingBox b = piece.getBoundingBox();
                if (b.intersects(box.minX(), box.minZ(), box.maxX(), box.maxZ())) return true;
            }
            return false;
        }
    }

    /** A landmark: one shell standing on the ground in the middle of its start chunk. */
    static final class Landmark extends Structure {

        private final String id;

        Landmark(HolderSet<Biome> biomes, String id) {
            super(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES);
            this.id = id;
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            ChunkPos chunk = context.chunkPos();
            int cx = chunk.getMiddleBlockX(), cz = chunk.getMiddleBlockZ();
            int y = groundY(context, cx, cz);
            Vec3i size = context.structureTemplateManager().getOrCreate(ResourceLocation.withDefaultNamespace(id)).getSize();
            return Optional.of(new GenerationStub(new BlockPos(cx, y, cz), List.of(
                    piece(context, id, cx - size.getX() / 2, y, cz - size.getZ() / 2))));
        }
    }
}
