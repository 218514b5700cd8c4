// Stand-in for Minecraft's ServerGamePacketListenerImpl, written for this project: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A player's connection on the server side. The mod finds {@code send} by reflection. */
public class ServerGamePacketListenerImpl {

    public void send(Packet<?> packet) {
        throw new UnsupportedOperationException("stand-in: needs the running game");
    }
}
