// Stand-in for Minecraft's ChunkSerializer, written for this project: the stand-in game's chunk files.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

/**
 * A chunk as NBT: its position, generation step, non-empty sections (palette of block states
 * by id and properties, packed indices), block entities (position, block and data), and its
 * structure starts (each jigsaw piece's template, position, rotation and box) and references.
 */
public final class ChunkSerializer {

    /**
     * A fixed data version is written here, unlike the game, which writes its current version.
     */
    private static final int DATA_VERSION = 3955;

    private ChunkSerializer() {
    }

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        tag.putString("Status", chunk.getPersistedStatus().toString());
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        int minSection = chunk.getMinBuildHeight() >> 4;
        for (int i = 0; i < all.length; i++) {
            if (all[i] == null || all[i].hasOnlyAir()) continue;
            // Palette and packed indices sit directly on the section tag and no biomes or light
            // are saved, unlike the game, which nests blocks under block_states and also stores
            // biomes per section.
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) (minSection + i));
            ListTag palette = new ListTag();
            for (BlockState state : all[i].palette()) palette.add(writeState(state));
            section.put("palette", palette);
            section.putLongArray("data", all[i].packedData());
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntitiesView()) {
            // The block entity is saved without its type id, only with its position added; the
            // game saves full metadata including the id.
            CompoundTag entry = blockEntity.saveWithoutMetadata(level.registryAccess());
            BlockPos pos = blockEntity.getBlockPos();
            entry.putInt("x", pos.getX());
            entry.putInt("y", pos.getY());
            entry.putInt("z", pos.getZ());
            blockEntities.add(entry);
        }
        tag.put("block_entities", blockEntities);
        tag.put("structures", writeStructures(level, chunk));
        return tag;
    }

    private static CompoundTag writeStructures(ServerLevel level, ChunkAccess chunk) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        CompoundTag starts = new CompoundTag();
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            StructureStart start = entry.getValue();
            if (!start.isValid()) continue;
            CompoundTag startTag = new CompoundTag();
            startTag.putInt("ChunkX", start.getChunkPos().x);
            startTag.putInt("ChunkZ", start.getChunkPos().z);
            startTag.putInt("references", start.getReferences());
            ListTag children = new ListTag();
            for (StructurePiece piece : start.getPieces()) {
                // Every piece is cast to a jigsaw piece, so other piece kinds throw
                // ClassCastException here; the game saves any piece through its own tag with a
                // piece-type id.
                PoolElementStructurePiece pool = (PoolElementStructurePiece) piece;
                CompoundTag child = new CompoundTag();
                BoundingBox box = pool.getBoundingBox();
                child.putIntArray("BB", new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
                child.putInt("pos_x", pool.getPosition().getX());
                child.putInt("pos_y", pool.getPosition().getY());
                child.putInt("pos_z", pool.getPosition().getZ());
                child.putString("rotation", pool.getRotation().name());
                child.putString("location", ((SinglePoolElement) pool.getElement()).getTemplateLocation().toString());
                children.add(child);
            }
            startTag.put("Children", children);
            starts.put(registry.getKey(entry.getKey()).toString(), startTag);
        }
        CompoundTag references = new CompoundTag();
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
            references.putLongArray(registry.getKey(entry.getKey()).toString(), entry.getValue().toLongArray());
        }
        CompoundTag structures = new CompoundTag();
        structures.put("starts", starts);
        structures.put("References", references);
        return structures;
    }

    private static void readStructures(ServerLevel level, ChunkAccess chunk, CompoundTag tag) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        CompoundTag starts = tag.getCompound("starts");
        for (String id : starts.getAllKeys()) {
            Structure structure = registry.get(ResourceLocation.parse(id));
            if (structure == null) continue;
            CompoundTag startTag = starts.getCompound(id);
            List<StructurePiece> pieces = new ArrayList<>();
            for (Tag entry : startTag.getList("Children", Tag.TAG_COMPOUND)) {
                CompoundTag child = (CompoundTag) entry;
                int[] bb = child.getIntArray("BB");
                pieces.add(new PoolElementStructurePiece(level.getStructureManager(),
                        new SinglePoolElement(ResourceLocation.parse(child.getString("location"))),
                        new BlockPos(child.getInt("pos_x"), child.getInt("pos_y"), child.getInt("pos_z")),
                        Rotation.valueOf(child.getString("rotation")),
                        new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5])));
            }
            chunk.setStartForStructure(structure, new StructureStart(structure,
                    new ChunkPos(startTag.getInt("ChunkX"), startTag.getInt("ChunkZ")), startTag.getInt("references"), pieces));
        }
        CompoundTag references = tag.getCompound("References");
        for (String id : references.getAllKeys()) {
            Structure structure = registry.get(ResourceLocation.parse(id));
            if (structure == null) continue;
            for (long origin : references.getLongArray(id)) chunk.addReferenceForStructure(structure, origin);
        }
    }

    /** The chunk saved in {@code tag}, at the step it was saved at. */
    public static ProtoChunk read(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        ProtoChunk chunk = new ProtoChunk(pos, level);
        int minSection = chunk.getMinBuildHeight() >> 4;
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (Tag entry : sections) {
            CompoundTag section = (CompoundTag) entry;
            int index = section.getByte("Y") - minSection;
            if (index < 0 || index >= chunk.getSections().length) continue;
            ListTag paletteTag = section.getList("palette", Tag.TAG_COMPOUND);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = readState((CompoundTag) paletteTag.get(i));
            chunk.getSections()[index] = LevelChunkSection.fromPacked(palette, section.getLongArray("data"));
        }
        // Heightmaps are rebuilt from the loaded blocks, whereas the game reads them from a
        // Heightmaps tag.
        chunk.primeHeightmaps();
        for (Tag entry : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) entry;
            BlockPos at = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockState state = chunk.getBlockState(at);
            // The block entity's type comes from the block at its position, not from a saved id as
            // in the game.
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(at, state);
                blockEntity.loadWithComponents(data, level.registryAccess());
                chunk.setBlockEntity(blockEntity);
            }
        }
        readStructures(level, chunk, tag.getCompound("structures"));
        chunk.setPersistedStatus(ChunkStatus.byName(tag.getString("Status")));
        chunk.setUnsaved(false);
        return chunk;
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
            properties.putString(property.getName(), valueName(state, property));
        }
        if (!properties.getAllKeys().isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static BlockState readState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        BlockState state = (block == null ? Blocks.AIR : block).defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property != null) state = withValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(name)) return state.setValue(property, value);
        }
        return state;
    }
}
