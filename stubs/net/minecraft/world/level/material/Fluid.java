// Stand-in for Minecraft's Fluid, written for this project: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of fluid (water, lava, or none). Stand-in: only still sources, so one state each. */
public class Fluid {
    private final Holder.Reference<Fluid> builtInRegistryHolder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);
    private final FluidState defaultFluidState = new FluidState(this);

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    /** This fluid's entry in the fluid registry; its tags answer {@code FluidState.is(TagKey)}. */
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    @Override
    public String toString() {
        return "Fluid{" + builtInRegistryHolder.unwrapKey().map(k -> k.location().toString()).orElse("unregistered") + "}";
    }
}
