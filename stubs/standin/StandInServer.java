// Stand-in for the game's integrated (or dedicated) server, written for this project: it creates
// the overworld, registers commands, prepares spawn, ticks, and saves at stop, in the host's order.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.FloatArgumentType;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server of one world folder: the overworld, its commands, its one player. */
public final class StandInServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    /** The spawnChunkRadius game rule's default: chunks kept around spawn. */
    public static final int SPAWN_CHUNK_RADIUS = 2;

    private final Path worldFolder;
    private final long seed;
    private final boolean dedicated;
    private final CompoundTag levelData;
    private final Commands commands = new Commands();
    private final Set<UUID> ops = new HashSet<>();
    private ServerPlayer player;

    /** Reads {@code level.dat} when the folder holds a world; a new world takes {@code seed}. */
    public StandInServer(Path worldFolder, long seed, boolean dedicated, GameProfile owner) throws IOException {
        this.worldFolder = worldFolder;
        this.dedicated = dedicated;
        Path levelDat = worldFolder.resolve("level.dat");
        levelData = Files.exists(levelDat)
                ? NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data")
                : new CompoundTag();
        this.seed = levelData.contains("RandomSeed") ? levelData.getLong("RandomSeed") : seed;
        if (!dedicated) singleplayerProfile = owner;
        ops.add(owner.getId());
        levels.put(Level.OVERWORLD, ServerLevel.createOverworld(this, this.seed, worldFolder));
        registerVanillaCommands();
    }

    public long getSeed() {
        return seed;
    }

    public Commands getCommands() {
        return commands;
    }

    @Override
    public int getProfilePermissions(GameProfile profile) {
        return ops.contains(profile.getId()) ? 4 : super.getProfilePermissions(profile);
    }

    /** The stand-in's one vanilla command: {@code /tp <x> <y> <z>} for the player who runs it. */
    private void registerVanillaCommands() {
        commands.getDispatcher().register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("x", FloatArgumentType.floatArg())
                        .then(Commands.argument("y", FloatArgumentType.floatArg())
                                .then(Commands.argument("z", FloatArgumentType.floatArg())
                                        .executes(ctx -> {
                                            ServerPlayer target = ctx.getSource().getPlayerOrException();
                                            float x = FloatArgumentType.getFloat(ctx, "x");
                                            float y = FloatArgumentType.getFloat(ctx, "y");
                                            float z = FloatArgumentType.getFloat(ctx, "z");
                                            target.teleportTo(target.serverLevel(), x, y, z,
                                                    target.getYRot(), target.getXRot());
                                            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                                                    "Teleported %s to %.1f, %.1f, %.1f",
                                                    target.getName().getString(), x, y, z)), true);
                                            return 1;
                                        })))));
    }

    /** Server start: SERVER_STARTING, command registration, spawn preparation, SERVER_STARTED. */
    public void start(StoringChunkProgressListener progress) {
        LOGGER.info("Starting server for world {} (seed {})", worldFolder, seed);
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(this);
        // An empty build context with no registry lookups behind it, unlike the game, which builds
        // this context from the server's registries before handing it to command registration.
        CommandRegistrationEvent.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() {},
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        prepareSpawn(progress);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(this);
        LOGGER.info("Done: server started");
    }

    /** Picks spawn on a new world (land nearest the origin), then generates the chunks around it. */
    private void prepareSpawn(StoringChunkProgressListener progress) {
        ServerLevel level = overworld();
        if (levelData.contains("SpawnX")) {
            level.setDefaultSpawnPos(new BlockPos(levelData.getInt("SpawnX"), levelData.getInt("SpawnY"),
                    levelData.getInt("SpawnZ")), 0.0f);
        } else {
            level.setDefaultSpawnPos(findLand(level), 0.0f);
        }
        ChunkPos centre = new ChunkPos(level.getSharedSpawnPos());
        LOGGER.info("Preparing spawn area around {}", level.getSharedSpawnPos().toShortString());
        progress.updateSpawnPos(centre);
        for (int dz = -SPAWN_CHUNK_RADIUS; dz <= SPAWN_CHUNK_RADIUS; dz++) {
            for (int dx = -SPAWN_CHUNK_RADIUS; dx <= SPAWN_CHUNK_RADIUS; dx++) {
                ChunkPos pos = new ChunkPos(centre.x + dx, centre.z + dz);
                level.getChunkSource().getChunk(pos.x, pos.z, ChunkStatus.FULL, true);
                progress.onStatusChange(pos, ChunkStatus.FULL);
            }
        }
    }

    /** The first column above sea level on a square spiral of chunk centres around the origin. */
    private static BlockPos findLand(ServerLevel level) {
        for (int ring = 0; ring <= 64; ring++) {
            for (int cz = -ring; cz <= ring; cz++) {
                for (int cx = -ring; cx <= ring; cx++) {
                    if (Math.max(Math.abs(cx), Math.abs(cz)) != ring) continue;
                    int x = cx * 16 + 8;
                    int z = cz * 16 + 8;
                    int top = level.getChunkSource().getGenerator().getBaseHeight(x, z,
                            Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
                    if (top > level.getSeaLevel()) return new BlockPos(x, top, z);
                }
            }
        }
        return new BlockPos(8, level.getSeaLevel() + 1, 8);
    }

    /** The player joins at his saved place, or at world spawn; PLAYER_JOIN fires. */
    public ServerPlayer join(GameProfile profile, BiConsumer<Component, Boolean> client) {
        ServerLevel level = overworld();
        player = new ServerPlayer(this, level, profile);
        player.connection = new ServerGamePacketListenerImpl(client);
        getPlayerList().placeNewPlayer(player);
        CompoundTag saved = levelData.getCompound("Player");
        if (saved.contains("X")) {
            // Only a position comes back and the rotation is reset to zero; the game restores the
            // player's whole saved data, rotation and inventory included.
            player.teleportTo(level, saved.getFloat("X"), saved.getFloat("Y"), saved.getFloat("Z"), 0.0f, 0.0f);
        } else {
            BlockPos spawn = level.getSharedSpawnPos();
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
            player.teleportTo(level, spawn.getX() + 0.5, top, spawn.getZ() + 0.5, 0.0f, 0.0f);
        }
        LOGGER.info("{} joined the game", profile.getName());
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
        return player;
    }

    /** A command source for the player, as chat commands run with it. */
    public CommandSourceStack playerSource(CommandSource chat) {
        return new CommandSourceStack(chat, player.position(), player.serverLevel(),
                getProfilePermissions(player.getGameProfile()), player.getName().getString(), this, player);
    }

    /** One server tick: SERVER_PRE, the task queue, the levels, SERVER_POST. */
    public void tick() {
        TickEvent.SERVER_PRE.invoker().tick(this);
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    /** Stop: PLAYER_QUIT, SERVER_STOPPING, the world saved, SERVER_STOPPED. */
    public void stop() throws IOException {
        if (player != null) {
            PlayerEvent.PLAYER_QUIT.invoker().quit(player);
            getPlayerList().remove(player);
        }
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        LOGGER.info("Saving world {}", worldFolder);
        for (ServerLevel level : levels.values()) level.save();
        writeLevelData();
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
        LOGGER.info("Server stopped");
    }

    private void writeLevelData() throws IOException {
        ServerLevel level = overworld();
        // The Data tag written here holds only the seed, the spawn and the player's position, far
        // fewer fields than the game's level.dat. The player's coordinates are cut to float, where
        // the game saves them as doubles.
        CompoundTag data = new CompoundTag();
        data.putLong("RandomSeed", seed);
        data.putInt("SpawnX", level.getSharedSpawnPos().getX());
        data.putInt("SpawnY", level.getSharedSpawnPos().getY());
        data.putInt("SpawnZ", level.getSharedSpawnPos().getZ());
        if (player != null) {
            CompoundTag saved = new CompoundTag();
            saved.putFloat("X", (float) player.position().x());
            saved.putFloat("Y", (float) player.position().y());
            saved.putFloat("Z", (float) player.position().z());
            data.put("Player", saved);
        }
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Files.createDirectories(worldFolder);
        NbtIo.writeCompressed(root, worldFolder.resolve("level.dat"));
    }
}
