// Stand-in for Minecraft's ServerGamePacketListenerImpl, written for this project: only what the mod calls.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * A player's connection on the server side. In the stand-in game client and server share one
 * process, so the connection hands system messages straight to the client. The mod finds
 * {@code send} by reflection.
 */
public class ServerGamePacketListenerImpl {
    private final BiConsumer<Component, Boolean> client;

    /** {@code client} shows a message in chat, or on the action bar when its flag is set. */
    public ServerGamePacketListenerImpl(BiConsumer<Component, Boolean> client) {
        this.client = client;
    }

    public void send(Packet<?> packet) {
        // Every packet is refused here, whereas the game sends it to the client.
        throw new UnsupportedOperationException("stand-in: no vanilla packets cross this connection");
    }

    /** A system message for the player's chat or action bar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        client.accept(message, overlay);
    }
}
