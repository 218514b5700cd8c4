// Stand-in for Minecraft's ServerPlayer, written for this project: only what the mod and the stand-in game call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player as the server sees it: in a server level, with a connection. */
public class ServerPlayer extends Player {

    /** The player's connection; set when the player joins. */
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** True if the player's operator level is at least {@code level}. */
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    /**
     * Moves the player into {@code level} at the given position and facing, and loads (generating
     * if needed) the chunks in his view; the level keeps them loaded while he is there.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (from != level) {
            from.players().remove(this);
            setLevel(level);
            level.players().add(this);
        }
        // Only the position and loaded chunks change here; the game also sends the client a
        // position packet.
        moveTo(x, y, z, yRot, xRot);
        level.getChunkSource().move(this);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        connection.sendSystemMessage(message, overlay);
    }
}
