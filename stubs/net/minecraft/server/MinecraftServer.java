// Stand-in for Minecraft's MinecraftServer, written for this project: only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The game server: its levels, its players and a queue of tasks for its thread. The kind of
 * server (integrated or dedicated) subclasses this, creates the levels and drains the tasks.
 */
public abstract class MinecraftServer {

    /** The loaded levels by dimension, filled by the subclass when it creates them. */
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /** Tasks handed to the server thread by {@link #execute}, run by the tick loop. */
    protected final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    /** The owner of a singleplayer world; null on a dedicated server. */
    protected GameProfile singleplayerProfile;

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of this dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs {@code task} on the server thread, in order with the other queued tasks. */
    public void execute(Runnable task) {
        // Always queues; Minecraft may run the task at once when called on its own thread.
        pendingTasks.add(task);
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /** The operator level of a player: 4 for the owner of a singleplayer world, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Ignores the ops list, which Minecraft consults.
        return isSingleplayerOwner(profile) ? 4 : 0;
    }
}
