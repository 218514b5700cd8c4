package com.callaria.util;

import com.callaria.Routes;

import java.lang.reflect.Method;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Version-robust packet sending. The connection's send method is looked up
 * reflectively by each of its known names at runtime, so the call keeps working
 * across mappings where the method is named differently.
 */
public final class Packets {
	private static volatile Method sendMethod;
	/**
	 * The lookup runs once; after that resolved stays true even when no method was found, so a
	 * failed lookup is never retried.
	 */
	private static volatile boolean resolved;

	private Packets() {
	}

	public static void send(ServerPlayer player, Packet<?> packet) {
		if (player == null || packet == null) return;
		try {
			Object handler = player.connection;
			Method m = resolve(handler.getClass());
			// With no resolved method the packet is dropped silently on every call.
			if (m != null) m.invoke(handler, packet);
		} catch (Throwable t) {
			Routes.LOGGER.debug("[Routes] packet send failed: {}", t.toString());
		}
	}

	private static Method resolve(Class<?> handlerClass) {
		if (resolved) return sendMethod;
		// Names are tried in order and the first public method taking a single Packet wins.
		for (String name : new String[]{"send", "method_14364", "sendPacket"}) {
			try {
				Method m = handlerClass.getMethod(name, Packet.class);
				m.setAccessible(true);
				sendMethod = m;
				break;
			} catch (NoSuchMethodException ignored) {
			}
		}
		if (sendMethod == null) {
			Routes.LOGGER.warn("[Routes] Could not resolve the packet-send method on {}",
					handlerClass.getName());
		}
		resolved = true;
		return sendMethod;
	}
}
