// Stand-in for Minecraft's Fluids, written for this project: only what the mod calls.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

/** The fluids, registered in {@link BuiltInRegistries#FLUID} with their tags. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid());
    public static final Fluid LAVA = register("lava", new Fluid());

    static {
        // The game's tags also hold flowing fluids; these don't.
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(WATER));
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, List.of(LAVA));
    }

    private Fluids() {}

    private static Fluid register(String id, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("minecraft", id), fluid);
    }
}
