// Stand-in for Minecraft's FluidState, written for this project: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block space: a fluid kind, or {@link Fluids#EMPTY}. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
