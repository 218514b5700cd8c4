// Stand-in for Minecraft's Packet, written for this project: only what the mod calls.
package net.minecraft.network.protocol;

/** A message sent over a connection; T is the kind of listener that handles it. */
public interface Packet<T> {
}
