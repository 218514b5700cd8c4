// Stand-in for Minecraft's StructureTemplateManager, written for this project: only what the stand-in game calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Loads and keeps the structure templates of a server. The stand-in has no template files: it
 * builds each template from what its location names, in the real templates' layout:
 * <ul>
 *   <li>{@code village/<type>/town_centers/<type>_meeting_point}: a 9x9 square of street with a
 *       lamp post and air above, a jigsaw connector in the middle of each side;</li>
 *   <li>{@code village/<type>/streets/<type>_street_<x|z>_<length>}: a street three wide along
 *       x or z with air above, a connector at each end;</li>
 *   <li>{@code village/<type>/houses/<type>_small_house_<north|south|east|west>}: a 5x5 plank
 *       hut, its door and connector on that side;</li>
 *   <li>the landmarks ({@code desert_pyramid}, {@code jungle_pyramid}, {@code igloo},
 *       {@code pillager_outpost}, {@code ruined_portal}, {@code mansion}): a walled shell.</li>
 * </ul>
 */
public class StructureTemplateManager {

    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    /** The template at {@code id}; throws when the stand-in knows no such template. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        // Unknown ids throw here, where the game makes and keeps an empty template; a build that
        // throws caches nothing, so each call retries.
        return templates.computeIfAbsent(id, StructureTemplateManager::build);
    }

    private static StructureTemplate build(ResourceLocation id) {
        String[] parts = id.getPath().split("/");
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        if (parts.length == 4 && parts[0].equals("village")) {
            String type = parts[1];
            String name = parts[3];
            Block street = switch (type) {
                case "desert" -> Blocks.SMOOTH_SANDSTONE;
                case "taiga" -> Blocks.COBBLESTONE;
                default -> Blocks.DIRT_PATH;
            };
            Block planks = switch (type) {
                case "desert" -> Blocks.BIRCH_PLANKS;
                case "savanna" -> Blocks.ACACIA_PLANKS;
                case "taiga", "snowy" -> Blocks.SPRUCE_PLANKS;
                default -> Blocks.OAK_PLANKS;
            };
            if (parts[2].equals("town_centers") && name.equals(type + "_meeting_point")) {
                meetingPoint(blocks, street);
                return new StructureTemplate(blocks);
            }
            if (parts[2].equals("streets") && name.startsWith(type + "_street_")) {
                String[] shape = name.substring((type + "_street_").length()).split("_");
                street(blocks, street, shape[0].equals("x"), Integer.parseInt(shape[1]));
                return new StructureTemplate(blocks);
            }
            if (parts[2].equals("houses") && name.startsWith(type + "_small_house_")) {
                house(blocks, planks, name.substring((type + "_small_house_").length()));
                return new StructureTemplate(blocks);
            }
        } else if (parts.length == 1) {
            switch (parts[0]) {
                case "desert_pyramid" -> shell(blocks, 21, 10, 21, Blocks.SANDSTONE);
                case "jungle_pyramid" -> shell(blocks, 12, 10, 15, Blocks.MOSSY_COBBLESTONE);
                case "igloo" -> shell(blocks, 7, 5, 7, Blocks.SNOW_BLOCK);
                case "pillager_outpost" -> shell(blocks, 9, 16, 9, Blocks.DARK_OAK_PLANKS);
                case "ruined_portal" -> shell(blocks, 7, 8, 5, Blocks.CRACKED_STONE_BRICKS);
                case "mansion" -> shell(blocks, 40, 16, 40, Blocks.DARK_OAK_PLANKS);
                default -> {
                }
            }
            if (!blocks.isEmpty()) return new StructureTemplate(blocks);
        }
        throw new IllegalArgumentException("no structure template " + id);
    }

    private static void meetingPoint(List<StructureTemplate.StructureBlockInfo> blocks, Block street) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                boolean connector = (x == 4 && (z == 0 || z == 8)) || (z == 4 && (x == 0 || x == 8));
                if (connector) jigsaw(blocks, x, 0, z, street);
                else add(blocks, x, 0, z, street);
                boolean post = x == 4 && z == 4;
                for (int y = 1; y <= 3; y++) {
                    add(blocks, x, y, z, !post ? Blocks.AIR : y < 3 ? Blocks.STONE_BRICK_WALL : Blocks.LANTERN);
                }
            }
        }
    }

    private static void street(List<StructureTemplate.StructureBlockInfo> blocks, Block street, boolean alongX,
                               int length) {
        for (int a = 0; a < length; a++) {
            for (int w = 0; w < 3; w++) {
                int x = alongX ? a : w, z = alongX ? w : a;
                if (w == 1 && (a == 0 || a == length - 1)) jigsaw(blocks, x, 0, z, street);
                else add(blocks, x, 0, z, street);
                for (int y = 1; y <= 3; y++) add(blocks, x, y, z, Blocks.AIR);
            }
        }
    }

    private static void house(List<StructureTemplate.StructureBlockInfo> blocks, Block planks, String door) {
        int doorX = switch (door) {
            case "east" -> 4;
            case "west" -> 0;
            default -> 2;
        };
        int doorZ = switch (door) {
            case "north" -> 0;
            case "south" -> 4;
            default -> 2;
        };
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                if (x == doorX && z == doorZ) jigsaw(blocks, x, 0, z, Blocks.COBBLESTONE);
                else add(blocks, x, 0, z, Blocks.COBBLESTONE);
                boolean wall = x == 0 || x == 4 || z == 0 || z == 4;
                for (int y = 1; y <= 3; y++) {
                    boolean doorway = x == doorX && z == doorZ && y <= 2;
                    add(blocks, x, y, z, wall && !doorway ? planks : Blocks.AIR);
                }
                add(blocks, x, 4, z, planks);
            }
        }
    }

    /** A floor, four walls with an opening in the middle of the north wall, and a roof. */
    private static void shell(List<StructureTemplate.StructureBlockInfo> blocks, int sizeX, int height, int sizeZ,
                              Block block) {
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                boolean wall = x == 0 || x == sizeX - 1 || z == 0 || z == sizeZ - 1;
                for (int y = 0; y < height; y++) {
                    boolean opening = z == 0 && x == sizeX / 2 && y >= 1 && y <= 2;
                    boolean solid = y == 0 || y == height - 1 || (wall && !opening);
                    add(blocks, x, y, z, solid ? block : Blocks.AIR);
                }
            }
        }
    }

    private static void add(List<StructureTemplate.StructureBlockInfo> blocks, int x, int y, int z, Block block) {
        blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), block.defaultBlockState(), null));
    }

    private static void jigsaw(List<StructureTemplate.StructureBlockInfo> blocks, int x, int y, int z, Block finalState) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("final_state", BuiltInRegistries.BLOCK.getKey(finalState).toString());
        blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), Blocks.JIGSAW.defaultBlockState(), nbt));
    }
}
