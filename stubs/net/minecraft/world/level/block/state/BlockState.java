// Stand-in for Minecraft's BlockState, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One block with one value for each of its properties. Immutable; states are shared through the
 * block's {@link StateDefinition}, so equal states are the same object.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return ((BlockBehaviour) owner).air;
    }

    public boolean canBeReplaced() {
        return ((BlockBehaviour) owner).replaceable;
    }

    /** Whether entities collide with it (what the motion-blocking heightmaps count). */
    public boolean blocksMotion() {
        // Collision alone decides here; Minecraft also needs a solid state and excludes cobwebs
        // and bamboo saplings.
        return ((BlockBehaviour) owner).hasCollision;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    /** Empty for blocks without collision; stand-in: any other block answers a whole cube. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return ((BlockBehaviour) owner).hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** Stand-in: a face is sturdy exactly when the block is a whole cube. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return ((BlockBehaviour) owner).fullBlock;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    /** The state of the same block with this one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().state(changed);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return owner.toString();
        }
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Property<?> property : owner.getStateDefinition().getProperties()) {
            joiner.add(property.getName() + "=" + name(property));
        }
        return owner + joiner.toString();
    }

    private <T extends Comparable<T>> String name(Property<T> property) {
        return property.getName(getValue(property));
    }
}
