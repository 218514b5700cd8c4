// Stand-in for Minecraft's Level, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * A world (one dimension). Holds its dimension key and type, build range, sea level, registries
 * and game time; block access is left to the subclasses.
 */
public abstract class Level implements LevelAccessor {

    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    /** True on the client's copy of a world. */
    public final boolean isClientSide;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final int seaLevel;
    /** Ticks this world has run; advanced by the game's tick loop. */
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
                    boolean isClientSide, int seaLevel) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minBuildHeight = dimensionType.minY();
        this.maxBuildHeight = dimensionType.minY() + dimensionType.height();
        this.seaLevel = seaLevel;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getMaxBuildHeight() {
        return maxBuildHeight;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The server running this world; null on the client. */
    public abstract MinecraftServer getServer();

    /** A block entity at {@code pos} changed its data; its chunk needs saving. */
    public void blockEntityChanged(BlockPos pos) {
    }
}
