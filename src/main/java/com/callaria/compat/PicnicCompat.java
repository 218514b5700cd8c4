package com.callaria.compat;

import com.callaria.Routes;

import dev.architectury.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Optional integration with the Cobblemon Picnic mod. When it is loaded, a picnic table
 * stocked with bread can be stamped into the world. When the mod is absent, every method
 * is a no-op, so it is safe to call unconditionally.
 *
 * Everything here goes through the vanilla {@code Block} and {@code BlockEntity} APIs;
 * the table block is looked up by id in the registry.
 */
public final class PicnicCompat {
    private PicnicCompat() {}

    private static final String MOD_ID = "cobblemon_picnic";
    private static final ResourceLocation TABLE_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "basic_picnic_table");

    /** Block state properties giving a cell's offset within the table's footprint. */
    private static final String OFF_X = "off_x";
    private static final String OFF_Z = "off_z";
    /** Block entity NBT key for the table's facing. */
    private static final String FACING_KEY = "Facing";

    /** off_x/off_z of each footprint cell that makes up the table. */
    private static final int[][] CELLS = { {0, 0}, {1, 0}, {2, 0}, {1, 1} };
    private static final int BREAD_COUNT = 32;
    // Slot the bread goes into, and the number of slots written to the table's inventory.
    private static final int SLOT_BREAD = 0;
    private static final int TABLE_SLOTS = 2;

    /**
     * Boxed so null means "not checked yet"; the loaded-mod answer is cached for the life of the
     * process.
     */
    private static Boolean present;

    public static boolean present() {
        if (present == null) present = Platform.isModLoaded(MOD_ID);
        return present;
    }

    /**
     * Stamps a picnic table one block above {@code ground}, with its origin cell at
     * (sx - 1, sz - 1), then sets its facing to north and stocks it with bread.
     * Returns false, without placing anything, if the mod or block is missing or the block's
     * offset properties can't represent every footprint cell.
     */
    public static boolean stampTable(WorldGenLevel world, int sx, int sz, int ground) {
        if (!present()) return false;
        Block table = BuiltInRegistries.BLOCK.getOptional(TABLE_ID).orElse(null);
        if (table == null) return false;

        BlockState base = table.defaultBlockState();
        IntegerProperty offX = intProperty(base, OFF_X);
        IntegerProperty offZ = intProperty(base, OFF_Z);
        if (offX == null || offZ == null) return false;
        // Resolve all cell states up front and only then write, so an unsupported offset
        // cannot leave a half-stamped table in the world.
        BlockState[] states = new BlockState[CELLS.length];
        for (int i = 0; i < CELLS.length; i++) {
            // Each offset must be a value the mod's property allows; setValue would throw on an
            // unlisted value, so this check turns that into a clean false.
            if (!offX.getPossibleValues().contains(CELLS[i][0])
                    || !offZ.getPossibleValues().contains(CELLS[i][1])) return false;
            // For CELLS {1, 1} this gives the state with off_x=1, off_z=1, placed at (sx,
            // ground+1, sz).
            states[i] = base.setValue(offX, CELLS[i][0]).setValue(offZ, CELLS[i][1]);
        }
        // All four cells land at y = ground + 1; with sx=10, sz=20 they cover x 9..11 at z 19,
        // plus (10, 20).
        for (int i = 0; i < CELLS.length; i++) {
            BlockPos at = new BlockPos(sx - 1 + CELLS[i][0], ground + 1, sz - 1 + CELLS[i][1]);
            // UPDATE_CLIENTS only, without neighbour updates, so surrounding blocks are not
            // notified during generation.
            world.setBlock(at, states[i], Block.UPDATE_CLIENTS);
        }
        // Facing and inventory live on the origin cell's block entity.
        writeInt(world, new BlockPos(sx - 1, ground + 1, sz - 1), FACING_KEY, Direction.NORTH.get2DDataValue());
        stockTable(world, new BlockPos(sx - 1, ground + 1, sz - 1));
        return true;
    }

    /** Fills the freshly placed table's bread slot with a stack of bread. */
    private static void stockTable(WorldGenLevel world, BlockPos origin) {
        BlockEntity be = world.getBlockEntity(origin);
        if (be == null) return;
        try {
            // Only TABLE_SLOTS entries are written; slot 1 is saved as empty, so any items already
            // in it are cleared.
            NonNullList<ItemStack> slots = NonNullList.withSize(TABLE_SLOTS, ItemStack.EMPTY);
            slots.set(SLOT_BREAD, new ItemStack(Items.BREAD, BREAD_COUNT));
            // Round-trip through NBT: save the current data, overlay the Items list, then load it
            // back so other stored fields survive.
            CompoundTag nbt = be.saveWithoutMetadata(world.registryAccess());
            ContainerHelper.saveAllItems(nbt, slots, world.registryAccess());
            be.loadWithComponents(nbt, world.registryAccess());
            be.setChanged();
        } catch (Exception e) {
            Routes.LOGGER.warn("[Routes] Cobblemon Picnic compat: could not stock the table at {} — {}", origin, e.toString());
        }
    }

    private static void writeInt(WorldGenLevel world, BlockPos at, String key, int value) {
        BlockEntity be = world.getBlockEntity(at);
        if (be == null) return;
        try {
            // Same save, edit, load round-trip as stockTable, so only the one key changes.
            CompoundTag nbt = be.saveWithoutMetadata(world.registryAccess());
            nbt.putInt(key, value);
            be.loadWithComponents(nbt, world.registryAccess());
            be.setChanged();
        } catch (Exception e) {
            Routes.LOGGER.warn("[Routes] Cobblemon Picnic compat: could not write {} at {} — {}", key, at, e.toString());
        }
    }

    private static IntegerProperty intProperty(BlockState state, String name) {
        Property<?> p = state.getBlock().getStateDefinition().getProperty(name);
        // Any property under that name that is not an IntegerProperty counts as absent.
        return p instanceof IntegerProperty ip ? ip : null;
    }
}
