package com.callaria.world;

import com.callaria.Routes;
import com.callaria.config.WorldRulesData;
import com.callaria.network.ChunkLoadProgressPayload;
import com.callaria.route.RouteData;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Background-paced chunk pregeneration.
 *
 * <p>Chunks are generated <em>nearest-to-centre first</em>, with a capped number of
 * loads in flight, each held by a region ticket that is re-added every tick until
 * its chunk has loaded. Progress is sent to the requesting player every 20 server
 * ticks, plus once at the start and once at the finish.
 */
public final class ChunkPregen {
	/** Chunk loads kept in flight at once. */
	private static final int IN_FLIGHT = 8;
	/** Server ticks between progress packets. */
	private static final int PROGRESS_INTERVAL = 20;
	/** Hard cap on chunks per run. */
	private static final int MAX_CHUNKS = 10000;

	/**
	 * The ticket is keyed by chunk position. The 200-tick expiry would drop it, so onTick re-adds
	 * it every tick until the chunk loads.
	 */
	private static final TicketType<ChunkPos> TICKET =
			TicketType.create("routes_pregen",
					Comparator.comparingLong(ChunkPos::toLong), 200);

	/**
	 * Only one job exists at a time; every access goes through synchronized methods on this class.
	 */
	private static Job job;

	private ChunkPregen() {
	}

	public static void register() {
		TickEvent.SERVER_POST.register(ChunkPregen::onTick);
		// Drop any running job when the server stops so its world isn't kept.
		LifecycleEvent.SERVER_STOPPED.register(s -> job = null);
		// Pregenerate the spawn's surroundings on the world's first join; the
		// chunk count comes from the world rules.
		PlayerEvent.PLAYER_JOIN
				.register(ChunkPregen::maybePregenerateSpawn);
	}

	private static void maybePregenerateSpawn(ServerPlayer player) {
		MinecraftServer server = player.getServer();
		if (server == null) return;
		ServerLevel overworld = server.overworld();
		RouteData data = RouteData.get(overworld);
		if (data.spawnPregenerated()) return;
		WorldRulesData rules = WorldRulesData.get(server);
		if (!rules.isWorldConfigured()) return;
		int count = rules.worldRules().intVal("spawn_pregen_chunks");
		if (count <= 0) return;
		// The flag is set before start, so a start refused by a running job is not retried on a
		// later join.
		data.setSpawnPregenerated(); // once per world, whether it starts or not
		if (start(overworld, new ChunkPos(overworld.getSharedSpawnPos()), count, player.getUUID())) {
			Routes.LOGGER.info(
					"[Routes] Spawn pregeneration: {} chunks around spawn.", count);
		}
	}

	/**
	 * Starts a pregen job around {@code centre}. Returns false (and does nothing)
	 * if one is already running — only one at a time.
	 */
	public static synchronized boolean start(ServerLevel world, ChunkPos centre,
			int maxChunks, UUID requester) {
		if (job != null || maxChunks <= 0) return false;
		// Requests are capped at 10000 chunks.
		List<ChunkPos> chunks = nearestFirst(centre, Math.min(maxChunks, MAX_CHUNKS));
		if (chunks.isEmpty()) return false;
		job = new Job(world, chunks, requester);
		Routes.LOGGER.info("[Routes] Chunk load started: {} chunks around {}, {}.",
				chunks.size(), centre.x, centre.z);
		// Initial 0/N progress update.
		sendProgress(world.getServer(), requester, 0, chunks.size());
		return true;
	}

	/** True while a pregen job is running. */
	public static synchronized boolean running() {
		return job != null;
	}

	/** The chunks of a square around the centre, sorted by distance, trimmed to {@code count}. */
	private static List<ChunkPos> nearestFirst(ChunkPos centre, int count) {
		// The square side just covers count chunks, plus one ring of margin so corners can be
		// trimmed by distance. For 100 chunks, radius is 6, giving a 13x13 grid of 169 before
		// trimming.
		int radius = (int) Math.ceil(Math.sqrt(count) / 2.0) + 1;
		List<ChunkPos> all = new ArrayList<>((2 * radius + 1) * (2 * radius + 1));
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				all.add(new ChunkPos(centre.x + dx, centre.z + dz));
			}
		}
		// The sort is stable, so chunks at equal distance keep the row-by-row order they were
		// added in.
		all.sort(Comparator.comparingLong(p -> distSq(p, centre)));
		return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
	}

	private static long distSq(ChunkPos p, ChunkPos centre) {
		long dx = (long) p.x - centre.x, dz = (long) p.z - centre.z;
		return dx * dx + dz * dz;
	}

	private static synchronized void onTick(MinecraftServer server) {
		if (job == null) return;
		ServerChunkCache chunks = job.world.getChunkSource();

		// Count in-flight chunks that have loaded (including ones loaded some
		// other way, e.g. by players exploring).
		Iterator<ChunkPos> it = job.inFlight.iterator();
		while (it.hasNext()) {
			ChunkPos pos = it.next();
			// A chunk is removed as soon as it is present, with no check for which ticket loaded
			// it, so done can count chunks loaded by players.
			if (chunks.hasChunk(pos.x, pos.z)) {
				it.remove();
				job.done++;
			} else {
				// Re-add the ticket so it stays alive until the chunk has loaded.
				chunks.addRegionTicket(TICKET, pos, 1, pos);
			}
		}

		// Top up in-flight loads with the next nearest pending chunks.
		while (job.inFlight.size() < IN_FLIGHT && !job.queued.isEmpty()) {
			ChunkPos pos = job.queued.poll();
			// Chunks that are already loaded count as done without taking an in-flight slot, so
			// many can finish in one tick.
			if (chunks.hasChunk(pos.x, pos.z)) {
				job.done++;
				continue;
			}
			chunks.addRegionTicket(TICKET, pos, 1, pos);
			job.inFlight.add(pos);
		}

		// A job with every chunk already loaded finishes on its first tick.
		if (job.queued.isEmpty() && job.inFlight.isEmpty()) {
			Routes.LOGGER.info("[Routes] Chunk load finished: {} chunks.", job.done);
			UUID requester = job.requester;
			int done = job.done;
			job = null;
			// Final progress update, marked by a total of 0.
			sendProgress(server, requester, done, 0);
			return;
		}
		// ticks only advances while the job runs, so the first periodic update goes out 20 ticks
		// after the start.
		if (++job.ticks % PROGRESS_INTERVAL == 0) {
			sendProgress(server, job.requester, job.done, job.total);
		}
	}

	private static void sendProgress(MinecraftServer server, UUID requester, int done, int total) {
		if (server == null || requester == null) return;
		ServerPlayer player = server.getPlayerList().getPlayer(requester);
		// Progress for a requester who is offline is dropped and not queued.
		if (player == null) return;
		NetworkManager.sendToPlayer(player, new ChunkLoadProgressPayload(done, total));
	}

	private static final class Job {
		private final ServerLevel world;
		private final Deque<ChunkPos> queued;
		private final List<ChunkPos> inFlight = new ArrayList<>(IN_FLIGHT);
		private final UUID requester;
		private final int total;
		private int done;
		private int ticks;

		private Job(ServerLevel world, List<ChunkPos> chunks, UUID requester) {
			this.world = world;
			this.queued = new ArrayDeque<>(chunks);
			this.requester = requester;
			this.total = chunks.size();
		}
	}
}
