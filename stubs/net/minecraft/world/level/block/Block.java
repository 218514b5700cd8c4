// Stand-in for Minecraft's Block, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A kind of block. Subclasses declare their properties in {@link #createBlockStateDefinition} and
 * pick their default state with {@link #registerDefaultState}.
 */
public class Block extends BlockBehaviour {
    /** setBlock flag: send the change to clients. */
    public static final int UPDATE_CLIENTS = 2;

    private final Holder.Reference<Block> builtInRegistryHolder = BuiltInRegistries.BLOCK.createIntrusiveHolder(this);
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** Declares the block's properties; a plain block has none. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** This block's entry in the block registry; its tags answer {@code BlockState.is(TagKey)}. */
    public Holder.Reference<Block> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    @Override
    public String toString() {
        // Prints "unregistered" for an unregistered block; the game asks the block registry, which
        // gives its default key.
        return "Block{" + builtInRegistryHolder.unwrapKey().map(k -> k.location().toString()).orElse("unregistered") + "}";
    }
}
