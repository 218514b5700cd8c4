// Stand-in for Waystones' WaystoneImpl, written for this project: the waystone the stand-in game places.
package net.blay09.mods.waystones.core;

import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A waystone at a position in a dimension, with a name that starts unset. */
public class WaystoneImpl implements Waystone, MutableWaystone {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private volatile Component name;

    public WaystoneImpl(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    @Override
    public BlockPos getPos() {
        return pos;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public Component getName() {
        return name;
    }

    @Override
    public void setName(Component name) {
        this.name = name;
    }
}
