// Stand-in for Minecraft's ChunkAccess, written for this project: only what the mod and the stand-in game call.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A chunk at any generation step: its block sections (null for an all-air section), heightmaps,
 * block entities, the structure starts that begin in it and, per structure, the chunks (packed
 * {@link ChunkPos} longs) whose starts reach into it.
 */
public abstract class ChunkAccess implements BlockGetter {

    private static final Heightmap.Types[] KEPT_HEIGHTMAPS = {Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES};

    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Heightmap[] heightmaps = new Heightmap[KEPT_HEIGHTMAPS.length];
    protected final Map<Long, BlockEntity> blockEntities;
    private final Map<Structure, StructureStart> structureStarts;
    private final Map<Structure, LongSet> structureReferences;
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private volatile boolean unsaved;
    private volatile long lastUsedTick;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
        int height = heightAccessor.getMaxBuildHeight() - heightAccessor.getMinBuildHeight();
        this.sections = new LevelChunkSection[height >> 4];
        this.blockEntities = new ConcurrentHashMap<>();
        this.structureStarts = new HashMap<>();
        this.structureReferences = new HashMap<>();
        for (int i = 0; i < heightmaps.length; i++) heightmaps[i] = new Heightmap(this, KEPT_HEIGHTMAPS[i]);
    }

    /** Takes over everything {@code from} holds (a generated chunk becoming a level's chunk). */
    protected ChunkAccess(ChunkAccess from) {
        this.chunkPos = from.chunkPos;
        this.levelHeightAccessor = from.levelHeightAccessor;
        this.sections = from.sections;
        this.blockEntities = from.blockEntities;
        this.structureStarts = from.structureStarts;
        this.structureReferences = from.structureReferences;
        // The heightmaps read blocks through the shared sections, so they carry over as they are.
        System.arraycopy(from.heightmaps, 0, heightmaps, 0, heightmaps.length);
        this.status = from.status;
        this.unsaved = from.unsaved;
        this.lastUsedTick = from.lastUsedTick;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return levelHeightAccessor.getMaxBuildHeight();
    }

    /** The sections from the bottom up; an entry is null while its section is all air. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndex(int y) {
        return (y - getMinBuildHeight()) >> 4;
    }

    /** The last generation step this chunk has finished. */
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    /** True when the chunk holds changes that a regenerated chunk would not have and that are not saved. */
    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** Stand-in: the game tick at which the chunk was last asked for (for unloading idle chunks). */
    public long lastUsedTick() {
        return lastUsedTick;
    }

    public void markUsed(long tick) {
        this.lastUsedTick = tick;
    }

    /** The start of {@code structure} that begins in this chunk, or null. */
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    /** The structure starts that begin in this chunk. */
    public Map<Structure, StructureStart> getAllStarts() {
        // This returns the live map, which callers can change; Minecraft hands out an unmodifiable
        // view.
        return structureStarts;
    }

    /** Per structure, the chunks holding starts whose pieces reach into this chunk. */
    public Map<Structure, LongSet> getAllReferences() {
        // This is the live map too, where Minecraft returns an unmodifiable view.
        return structureReferences;
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    /** The state at {@code (x, y, z)}; x and z may be world or chunk-local coordinates. */
    public BlockState getBlockState(int x, int y, int z) {
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        LevelChunkSection section = sections[index];
        return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Sets the state at {@code pos} (inside this chunk), keeping heightmaps and block entities in
     * step; returns the replaced state, or null when nothing changed.
     */
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        LevelChunkSection section = sections[index];
        if (section == null) {
            if (state.isAir()) return null;
            section = LevelChunkSection.empty();
            sections[index] = section;
        }
        // isMoving is ignored and no onRemove or onPlace callbacks run, unlike Minecraft's
        // LevelChunk.
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap heightmap : heightmaps) heightmap.update(x, y, z, state);
        long key = BlockPos.asLong(pos.getX(), y, pos.getZ());
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) blockEntities.remove(key);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(key);
            if (existing == null) {
                setBlockEntity(((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state));
            } else {
                existing.setBlockState(state);
            }
        }
        unsaved = true;
        return old;
    }

    /** The block entity at {@code pos}, or null. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()));
    }

    /** Adds a block entity at its own position, replacing any there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(blockEntityLevel());
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    public Collection<BlockEntity> getBlockEntitiesView() {
        return blockEntities.values();
    }

    /** The level block entities of this chunk belong to; null while the chunk is being generated. */
    protected Level blockEntityLevel() {
        return null;
    }

    /**
     * The Y of the topmost block that counts for {@code type} in the column at local
     * coordinates {@code (x, z)} (0..15); the lowest Y minus one for an empty column.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmaps[heightmapSlot(type)].getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** Recomputes every heightmap of every column from the blocks. */
    public void primeHeightmaps() {
        int top = getMaxBuildHeight() - 1;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int from = top;
                // Skip empty sections from the top down.
                while (from >= getMinBuildHeight() && sections[getSectionIndex(from)] == null) from -= 16;
                for (Heightmap heightmap : heightmaps) heightmap.recompute(x, z, from);
            }
        }
    }

    private static int heightmapSlot(Heightmap.Types type) {
        return switch (type) {
            // Each worldgen type shares the slot of its final counterpart; Minecraft keeps them as
            // separate heightmaps.
            case WORLD_SURFACE_WG, WORLD_SURFACE -> 0;
            case OCEAN_FLOOR_WG, OCEAN_FLOOR -> 1;
            case MOTION_BLOCKING -> 2;
            case MOTION_BLOCKING_NO_LEAVES -> 3;
        };
    }
}
