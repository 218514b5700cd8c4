// Stand-in for Minecraft's PlayerList, written for this project: only what the mod calls.
package net.minecraft.server;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The players connected to a server. */
public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins: he is listed and stands in his level. */
    public void placeNewPlayer(ServerPlayer player) {
        // Only lists the player; Minecraft also sends the join packets and announces the join.
        players.add(player);
        player.serverLevel().players().add(player);
    }

    /** A player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().players().remove(player);
    }

    /** The connected player with this UUID, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** Shows {@code message} to every player, in chat or, with {@code overlay}, on the action bar. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.displayClientMessage(message, overlay);
        }
    }
}
