// Stand-in for Architectury's NetworkManager, written for this project: only what the mod calls.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payload types and receivers, kept in maps. Client and server run in one process here, so a sent
 * payload is encoded with its {@link StreamCodec} into a {@link RegistryFriendlyByteBuf}, decoded
 * again and handed to the receiver registered for the other side. Which player and thread stand
 * on the receiving side is known only to the running game, which sets it with {@link #standInLink}.
 */
public final class NetworkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("NetworkManager");

    /** Direction of travel: server to client, or client to server. */
    public enum Side {
        S2C,
        C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    /** What a receiver knows about the side it runs on. */
    public interface PacketContext {
        /** The client's own player for S2C payloads; the sending player for C2S payloads. */
        Player getPlayer();

        /** Runs the task on the receiving side's main thread. */
        void queue(Runnable task);
    }

    /**
     * Stand-in only: the receiving end of one direction, set by the stand-in game once client and
     * server are connected. {@code player} is the player a {@link PacketContext} reports,
     * {@code thread} runs queued tasks, {@code registryAccess} backs the byte buffers.
     */
    public record StandInLink(Player player, Executor thread, RegistryAccess registryAccess) {}

    private record Receiver<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            NetworkReceiver<T> receiver) {}

    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>>
            S2C_TYPES = new ConcurrentHashMap<>();
    private static final Map<Side, Map<CustomPacketPayload.Type<?>, Receiver<?>>> RECEIVERS = Map.of(
            Side.S2C, new ConcurrentHashMap<>(),
            Side.C2S, new ConcurrentHashMap<>());
    private static final Map<Side, StandInLink> LINKS = new ConcurrentHashMap<>();

    private NetworkManager() {}

    /** Stand-in only: sets (or, with null, removes) the receiving end for payloads going {@code side}. */
    public static void standInLink(Side side, StandInLink link) {
        if (link == null) {
            LINKS.remove(side);
        } else {
            LINKS.put(side, link);
        }
    }

    /** Declares a server-to-client payload type where no client receiver is registered (dedicated server). */
    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        S2C_TYPES.put(type, codec);
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        RECEIVERS.get(side).put(type, new Receiver<>(codec, receiver));
    }

    /** True when a client-to-server receiver is registered for the type. */
    public static boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.get(Side.C2S).containsKey(type);
    }

    /**
     * The player argument is ignored here: the payload goes to whichever player the S2C link
     * names, unlike Architectury, which sends it to the given player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        send(Side.S2C, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        send(Side.C2S, payload);
    }

    private static void send(Side side, CustomPacketPayload payload) {
        StandInLink link = LINKS.get(side);
        if (link == null) {
            throw new UnsupportedOperationException("stand-in: needs the running game");
        }
        CustomPacketPayload.Type<?> type = payload.type();
        Receiver<?> receiver = RECEIVERS.get(side).get(type);
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = receiver != null ? receiver.codec()
                : side == Side.S2C ? S2C_TYPES.get(type) : null;
        if (codec == null) {
            throw new IllegalArgumentException("payload type not registered for " + side + ": " + type);
        }
        Object decoded = crossWire(codec, payload, link.registryAccess());
        if (receiver == null) {
            // Registered as a type only: the far side has no receiver for it.
            LOGGER.debug("No {} receiver for {}; payload dropped", side, type);
            return;
        }
        deliver(receiver, decoded, link);
    }

    @SuppressWarnings("unchecked")
    private static <T> Object crossWire(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Object payload,
            RegistryAccess registryAccess) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        codec.encode(buf, (T) payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left unread after decoding " + payload);
        }
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Receiver<T> receiver, Object decoded, StandInLink link) {
        receiver.receiver().receive((T) decoded, new PacketContext() {
            @Override
            public Player getPlayer() {
                return link.player();
            }

            @Override
            public void queue(Runnable task) {
                link.thread().execute(task);
            }
        });
    }
}
