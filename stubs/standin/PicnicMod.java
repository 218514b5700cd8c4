// Stand-in for the Cobblemon Picnic mod, written for this project: when it is present, its picnic
// table block (a footprint of cells told apart by off_x/off_z, a block entity holding the table's
// facing and items) is registered under its id, as PicnicCompat looks it up.
package standin;

import dev.architectury.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** {@code cobblemon_picnic:basic_picnic_table}, registered at load when the mod is present. */
public final class PicnicMod {
    private PicnicMod() {}

    static void register() {
        if (!Platform.isModLoaded("cobblemon_picnic")) return;
        Registry.register(BuiltInRegistries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("cobblemon_picnic", "basic_picnic_table"),
                new TableBlock(BlockBehaviour.Properties.of().notFullBlock()));
    }

    /** The table: each of its cells is one block, its place in the footprint given by off_x and off_z. */
    public static final class TableBlock extends Block implements EntityBlock {
        public static final IntegerProperty OFF_X = IntegerProperty.create("off_x", 0, 2);
        public static final IntegerProperty OFF_Z = IntegerProperty.create("off_z", 0, 1);

        TableBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(OFF_X, OFF_Z);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Table(pos, state);
        }
    }

    /** A table cell's data: the facing and the items laid on it. */
    public static final class Table extends BlockEntity {
        private static final int SLOTS = 9;
        private int facing;
        private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

        Table(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("Facing", facing);
            ContainerHelper.saveAllItems(tag, items, registries);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            facing = tag.getInt("Facing");
            items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, items, registries);
        }
    }
}
