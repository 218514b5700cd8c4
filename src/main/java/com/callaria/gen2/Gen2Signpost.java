package com.callaria.gen2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/** A roadside sign on an actual signpost - a fence post with the sign fixed
 *  to it, optionally topped with a little arm-and-sign gallows. Shared by
 *  route signs, village welcome signs and landmark signs; the caller decides
 *  what the words on it say, this just raises the wooden frame. */
public final class Gen2Signpost {

    /** Post height when the sign hangs from a gallows arm. */
    private static final int GALLOWS_HEIGHT = 5;
    /**
     * Blocks above the ground for a plain post: one fence block, then the standing sign.
     */
    private static final int BOARD_HEIGHT = 2;
    /** Chance, in percent, that a post gets the gallows rather than the plain
     *  standing board. Seeded by patch. */
    private static final int GALLOWS_PERCENT = 60;

    private Gen2Signpost() {}

    /**
     * Plants a signpost at the given column and queues the route's two end
     * names onto it. Returns false when the ground there isn't usable (out of
     * this chunk, wrong height, or held by another build).
     *
     * @param edge the route it points at; its key binds the sign to the route
     */
    public static boolean place(WorldGenLevel world, ServerLevel server, int x, int z, int bedY,
            int towardX, int towardZ, SettlementGraph.Edge edge, int chunkX, int chunkZ,
            boolean allowGallows) {
        BlockPos signPos = raisePost(world, x, z, towardX, towardZ, bedY, chunkX, chunkZ, allowGallows);
        if (signPos == null) return false;
        // The first name is the settlement reached past end b and the second the one past end a.
        // Either may be null, and the sign text then leaves that line blank.
        Gen2Signs.queueRouteSign(world, signPos, edge.key(), endName(server, edge.b(), edge.a()), endName(server, edge.a(), edge.b()));
        return true;
    }

    /**
     * The signpost raiser every caller shares: roads, village welcomes and
     * landmark signs all plant the same kind of pole. Only the words on the
     * board differ, and that's the caller's.
     *
     * @return the sign's position for text, or null when the spot isn't usable
     */
    private static BlockPos raisePost(WorldGenLevel world, int x, int z, int towardX, int towardZ,
            int bedY, int chunkX, int chunkZ, boolean allowGallows) {
        // A block's chunk is its coordinate shifted right by four, which also floors negatives: x
        // = -1 gives chunk -1. Writes outside the chunk being generated are refused here.
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ) return null;
        // Heightmap top is the first free block, so one less is the topmost solid block the post
        // stands on.
        int ground = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        // When the caller supplies a desired standing height, skip any column
        // whose ground strays too far from it. Integer.MIN_VALUE skips the check.
        if (bedY != Integer.MIN_VALUE && Math.abs(ground - bedY) > 3) return null;
        BlockPos base = new BlockPos(x, ground, z);
        BlockState baseState = world.getBlockState(base);
        // Only dry, natural ground that no other build owns.
        if (!baseState.getFluidState().isEmpty() || Gen2RoadStyle.isBuild(world, base, baseState))
            return null;
        if (!Gen2RoadStyle.isNatural(baseState)) return null;
        // No signs on a stair step.
        if (Gen2RoadStyle.isStair(baseState)) return null;

        Gen2Wood.Set set = Gen2Wood.at(world, x, ground, z);
        Direction arm = towardFacing(x, z, towardX, towardZ);
        // One seeded coin flip per column decides gallows or bare board;
        // callers that disallow gallows always get the bare board.
        boolean gallows = allowGallows
                && Gen2RoadStyle.patchRand(x, z, 23) * 100.0 < GALLOWS_PERCENT;
        // Post height counts blocks above the ground, sign or cap included.
        int postHeight = gallows ? GALLOWS_HEIGHT : BOARD_HEIGHT;

        // Whole post must sit in open air above.
        for (int h = 1; h <= postHeight; h++) {
            if (!world.getBlockState(base.above(h)).isAir()) return null;
        }

        BlockPos signPos;
        if (gallows) {
            // Gallows: arm fence beside the cap, hanging sign one lower.
            // Each piece is checked for air so a nearby wall fizzles the whole
            // sign cleanly instead of leaving half a gallows.
            BlockPos armPos = base.above(postHeight).relative(arm);
            BlockPos hangingPos = armPos.below();
            if (!world.getBlockState(armPos).isAir()
                    || !world.getBlockState(hangingPos).isAir()) return null;
            // Plain fence fills below the cap. The cap itself is placed separately so it can carry
            // the arm connection.
            for (int h = 1; h < postHeight; h++)
                world.setBlock(base.above(h), set.fence().defaultBlockState(), 2);
            // Cap and arm each connect toward the other, so the two fences join visually even
            // though flag 2 skips neighbour updates.
            world.setBlock(base.above(postHeight),
                    connected(set.fence(), arm), 2); // cap
            world.setBlock(armPos,
                    connected(set.fence(), arm.getOpposite()), 2);
            // The hanging sign stays below the arm, which was checked for air above, so nothing
            // sits in its spot.
            world.setBlock(hangingPos, hanging(set, hangingPos, towardX, towardZ), 2);
            signPos = hangingPos;
        } else {
            // Bare board: just a standing sign on top of its low post.
            signPos = base.above(postHeight);
            // With BOARD_HEIGHT 2 this lays one fence block; the sign itself fills the second
            // block above the ground.
            for (int h = 1; h < postHeight; h++)
                world.setBlock(base.above(h), set.fence().defaultBlockState(), 2);
            world.setBlock(signPos, standing(set, signPos, towardX, towardZ), 2);
        }
        return signPos;
    }

    /**
     * The sign at a village's gateway, carrying the welcome line.
     *
     * @param town the full town name; a null or blank name places nothing
     */
    public static boolean placeWelcome(WorldGenLevel world, int x, int z, int towardX, int towardZ,
            String town, int chunkX, int chunkZ) {
        if (town == null || town.isBlank()) return false;
        // Integer.MIN_VALUE turns off the height check, so a welcome sign stands wherever the
        // ground is usable.
        BlockPos signPos = raisePost(world, x, z, towardX, towardZ, Integer.MIN_VALUE,
                chunkX, chunkZ, true);
        if (signPos == null) return false;
        Gen2Signs.queueTownSign(world, signPos, town);
        return true;
    }

    /**
     * The sign at a landmark: a post facing the approach, carrying the
     * landmark's own name. There is no route to name on it.
     */
    public static boolean placeLandmark(WorldGenLevel world, int x, int z, int bedY,
            int towardX, int towardZ, ResourceLocation landmark, int chunkX, int chunkZ,
            boolean allowGallows) {
        if (landmark == null) return false;
        BlockPos signPos = raisePost(world, x, z, towardX, towardZ, bedY, chunkX, chunkZ, allowGallows);
        if (signPos == null) return false;
        Gen2Signs.queueLandmarkSign(world, signPos, landmark);
        return true;
    }

    /** A hanging sign rotated to face towardX/towardZ. */
    private static BlockState hanging(Gen2Wood.Set set, BlockPos at, int towardX, int towardZ) {
        BlockState state = set.hangingSign().defaultBlockState();
        if (state.hasProperty(BlockStateProperties.ROTATION_16))
            state = state.setValue(BlockStateProperties.ROTATION_16,
                    facingRotation(at.getX(), at.getZ(), towardX, towardZ));
        // Placed unattached.
        if (state.hasProperty(BlockStateProperties.ATTACHED))
            state = state.setValue(BlockStateProperties.ATTACHED, false);
        return state;
    }

    /** A ground-standing sign rotated to face towardX/towardZ. */
    private static BlockState standing(Gen2Wood.Set set, BlockPos at, int towardX, int towardZ) {
        BlockState state = set.sign().defaultBlockState();
        if (state.hasProperty(BlockStateProperties.ROTATION_16))
            state = state.setValue(BlockStateProperties.ROTATION_16,
                    facingRotation(at.getX(), at.getZ(), towardX, towardZ));
        return state;
    }

    /** Fence with the arm side connected - one side is all a post-and-arm
     *  takes. */
    private static BlockState connected(Block fence, Direction side) {
        BlockState state = fence.defaultBlockState();
        return switch (side) {
            case NORTH -> state.setValue(FenceBlock.NORTH, true);
            case SOUTH -> state.setValue(FenceBlock.SOUTH, true);
            case EAST -> state.setValue(FenceBlock.EAST, true);
            case WEST -> state.setValue(FenceBlock.WEST, true);
            default -> state;
        };
    }

    /**
     * The destination name for one end of a road: the settlement reached from
     * {@code end} going away from {@code approaching}. Null when there is none.
     */
    private static String endName(ServerLevel server, SettlementGraph.Node end, SettlementGraph.Node approaching) {
        SettlementGraph.Node town = RoadNetwork.destination(server, end, approaching);
        // Looked up by position, so one settlement always gets one name.
        return town == null ? null
                : Gen2Names.of(server.getSeed(), town.x(), town.z());
    }

    /**
     * Picks the horizontal side of the post that points closest to the target; the gallows arm is
     * built on that side.
     */
    public static Direction towardFacing(int x, int z, int tx, int tz) {
        int dx = tx - x;
        int dz = tz - z;
        // Ties go to the X axis, so a diagonal target picks east or west. A target on the same
        // column (dx = dz = 0) yields EAST.
        if (Math.abs(dx) >= Math.abs(dz))
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** 16-step sign rotation for a sign at (x,z) facing toward (tx,tz). */
    public static int facingRotation(int x, int z, int tx, int tz) {
        // Yaw follows the game convention: 0 faces +Z (south), 90 faces -X (west), so dx is
        // negated to match.
        double yaw = Math.toDegrees(Math.atan2(-(tx - x), tz - z));
        // Rotation 0 turns the sign's front to the south, so the yaw maps straight onto it: sixteen
        // steps per turn makes 22.5 degrees a step, and the added half rounds to the nearest step.
        // A target due south gives yaw 0, so 0 * 16 / 360 + 0.5 = 0.5, which floors to 0; the mask
        // folds negative steps and 16 into 0..15.
        return Mth.floor(yaw * 16.0 / 360.0 + 0.5) & 15;
    }
}
