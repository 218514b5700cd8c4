package com.callaria.gen2;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Fills in Gen2 sign text once the sign's chunk is loaded. Writes are deferred
 * and budgeted per tick; a chunk is never forced to exist to write a sign.
 */
public final class Gen2Signs {

    /** Chunks serviced per server tick. Dirty chunks are drained rather than
     *  scanned, so idle chunks cost nothing. */
    private static final int CHUNK_BUDGET_PER_TICK = 8;
    /** Sign writes per chunk per tick; the rest wait for a later tick. */
    private static final int WRITE_BUDGET_PER_CHUNK = 32;
    /** Times a sign may be put back for want of write budget before it is
     *  dropped. */
    private static final int MAX_ATTEMPTS = 8;
    /** Pending sign writes, keyed by chunk. */
    private static final Map<Long, List<Pending>> BY_CHUNK = new ConcurrentHashMap<>();
    /** Chunks that may hold queued signs - tick() drains this, never
     *  BY_CHUNK, so a tick costs what is waiting rather than everything seen. */
    private static final ConcurrentLinkedQueue<Long> DIRTY = new ConcurrentLinkedQueue<>();

    private static final class Pending {
        final BlockPos pos;
        final long edgeKey;
        final String townA;
        final String townB;
        final ResourceLocation landmark;
        /** Times this entry has been re-queued. */
        int attempts;

        private Pending(BlockPos pos, long edgeKey, String townA, String townB) {
            this(pos, edgeKey, townA, townB, null);
        }

        private Pending(BlockPos pos, long edgeKey, String townA, String townB, ResourceLocation landmark) {
            this.pos = pos;
            this.edgeKey = edgeKey;
            this.townA = townA;
            this.townB = townB;
            this.landmark = landmark;
        }
    }

    private Gen2Signs() {}

    /** Sentinel for signs that don't represent a route (the village welcome
     *  sign and landmark signs). */
    static final long NO_EDGE = 0L;
    private static final Set<Long> DIRTY_MARKS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** edgeKey -> every sign placed for that route, so a discovered route can
     *  find its signs again to rewrite them. */
    private static final Map<Long, List<Pending>> ANCHORS = new ConcurrentHashMap<>();

    /** Signs waiting to be folded into the persisted anchor map. */
    private static final ConcurrentLinkedQueue<Pending> UNSAVED = new ConcurrentLinkedQueue<>();
    private static volatile boolean loaded;

    public static void queueRouteSign(WorldGenLevel world, BlockPos pos, long edgeKey,
        String townA, String townB) {
        if (!(world.getLevel() instanceof ServerLevel)) return;
        Pending p = new Pending(pos.immutable(), edgeKey, townA, townB);
        enqueue(pos, p);
        // Every route sign is tracked so a later discovery can rewrite it.
        ANCHORS.computeIfAbsent(edgeKey, k -> Collections.synchronizedList(new ArrayList<>())).add(p);
        UNSAVED.add(p);
    }

    public static void queueTownSign(WorldGenLevel world, BlockPos pos, String town) {
        if (!(world.getLevel() instanceof ServerLevel) || town == null || town.isBlank()) return;
        enqueue(pos, new Pending(pos.immutable(), NO_EDGE, town, null));
    }

    /** Queues the text for a landmark sign. */
    public static void queueLandmarkSign(WorldGenLevel world, BlockPos pos, ResourceLocation landmark) {
        if (!(world.getLevel() instanceof ServerLevel) || landmark == null) return;
        enqueue(pos, new Pending(pos.immutable(), NO_EDGE, null, null, landmark));
    }

    private static void enqueue(BlockPos pos, Pending p) {
        // Signs are grouped by the chunk that holds the sign, not the chunk being generated.
        long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        // Added inside compute, so a drain that drops the chunk's emptied list cannot drop this sign.
        BY_CHUNK.compute(chunkKey, (k, queue) -> {
            List<Pending> list = queue != null ? queue : Collections.synchronizedList(new ArrayList<>());
            list.add(p);
            return list;
        });
        // DIRTY_MARKS keeps a chunk in DIRTY at most once, however many signs queue for it.
        if (DIRTY_MARKS.add(chunkKey)) DIRTY.add(chunkKey);
    }

    /** Turns every sign placed for this route into a pending write; tick()
     *  then applies it once the sign's chunk is loaded. */
    public static void onRouteDiscovered(ServerLevel world, long edgeKey) {
        List<Pending> signs = ANCHORS.get(edgeKey);
        if (signs == null) return;
        synchronized (signs) {
            for (Pending anchor : signs)
                enqueue(anchor.pos, new Pending(anchor.pos, edgeKey, anchor.townA, anchor.townB));
        }
    }

    /** The route number on record for an edge, or 0 when there is none, in
     *  which case the number line is left out. */
    private static int routeNumber(ServerLevel world, long edgeKey) {
        try {
            long[] v = Gen2MapState.get(world).visitedRoutes().get(edgeKey);
            // Index 2 of the stored record holds the route number; shorter records count as having
            // no number.
            return (v != null && v.length > 2) ? (int) v[2] : 0;
        } catch (Exception ignored) { return 0; }
    }

    /** Tolerates a null name: blank ends are normal, and a null on a sign
     *  would render as "null". */
    private static boolean named(String s) {
        return s != null && !s.isBlank();
    }

    private static SignText routeText(ServerLevel world, Pending p, boolean front) {
        if (p.landmark != null) return landmarkText(p.landmark);
        // The welcome sign shows the town, not a road.
        if (p.edgeKey == NO_EDGE)
            return new SignText()
                    .setMessage(1, Component.literal("Welcome to").withStyle(ChatFormatting.DARK_GRAY))
                    .setMessage(2, tinted(p.townA, Routes.cfg().map_color_city).withStyle(ChatFormatting.BOLD));
        // The front names the A end with a left arrow; the back swaps the two ends, so each face
        // reads from its own side.
        String aside = front ? p.townA : p.townB;
        String ahead = front ? p.townB : p.townA;
        int number = routeNumber(world, p.edgeKey);
        if (number > 0)
            return new SignText()
                    .setMessage(1, tinted(Gen2Names.route(number), Routes.cfg().map_color_route).withStyle(ChatFormatting.BOLD))
                    .setMessage(2, Component.literal(named(aside) ? "\u2190 " + aside : ""))
                    .setMessage(3, Component.literal(named(ahead) ? ahead + " \u2192" : ""));
        // No number on record: arrows at least say which line is which side.
        return new SignText()
                .setMessage(1, Component.literal(named(aside) ? "\u2190 " + aside : ""))
                .setMessage(2, Component.literal(named(ahead) ? ahead + " \u2192" : ""));
    }

    /** Colors a piece of sign text with a configured map colour: the route
     *  number gets the route colour, towns the city colour. A null colour
     *  leaves the text plain. */
    private static MutableComponent tinted(String text, RoutesConfig.MapColor color) {
        MutableComponent c = Component.literal(text == null ? "" : text);
        return color == null ? c : c.setStyle(c.getStyle().withColor(TextColor.fromRgb(color.rgb)));
    }

    /** Structures that get a lang key under landmark.routes.<namespace>...,
     *  with the prettified id as fallback. Everything else falls through to
     *  prettify(). */
    private static final Set<String> NAMED_LANDMARKS = Set.of(
        "minecraft:desert_pyramid", "minecraft:jungle_pyramid", "minecraft:swamp_hut",
        "minecraft:igloo", "minecraft:pillager_outpost", "minecraft:ruined_portal",
        "minecraft:ruined_portal_desert", "minecraft:ruined_portal_jungle",
        "minecraft:ruined_portal_swamp", "minecraft:ruined_portal_mountain",
        "minecraft:trail_ruins", "minecraft:mansion", "minecraft:shipwreck_beached"
    );

    /** Characters per sign line before a derived name wraps. */
    private static final int SIGN_LINE_CHARS = 15;

    /** Builds a landmark sign. Named landmarks use a translatable key; the
     *  rest use a derived name, word-wrapped to two sign lines. */
    private static SignText landmarkText(ResourceLocation id) {
        String def = prettify(id);
        SignText text = new SignText()
                .setMessage(1, Component.translatableWithFallback("sign.routes.landmark", "Landmark")
                        .withStyle(ChatFormatting.DARK_GRAY));
        if (NAMED_LANDMARKS.contains(id.toString())) {
            // Slashes in the path become dots, so a path a/b under namespace n gives the key
            // landmark.routes.n.a.b.
            String key = "landmark.routes." + id.getNamespace() + "." + id.getPath().replace('/', '.');
            return text.setMessage(2, Component.translatableWithFallback(key, def).withStyle(ChatFormatting.BOLD));
        }
        // Unnamed: fall back to a derivation, wrapped so a multi-word
        // name isn't cropped at the sign edge.
        String[] lines = splitForSign(def);
        text = text.setMessage(2, Component.literal(lines[0]).withStyle(ChatFormatting.BOLD));
        return lines[1].isEmpty() ? text
                : text.setMessage(3, Component.literal(lines[1]).withStyle(ChatFormatting.BOLD));
    }

    /** {@code desert_pyramid} -> {@code Desert Pyramid} - the last path segment, title-cased. */
    private static String prettify(ResourceLocation id) {
        String path = id.getPath();
        String base = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        for (String part : base.split("_")) {
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // A path made only of underscores, or ending in a slash, has no words, so the raw path is
        // shown instead.
        return sb.isEmpty() ? path : sb.toString();
    }

    /** Two sign lines for a derived name: a short name stays on line one; a
     *  longer one breaks at the last space that fits, the rest going to line
     *  two. With no such space the whole name stays on line one. */
    private static String[] splitForSign(String name) {
        if (name.length() <= SIGN_LINE_CHARS) return new String[]{name, ""};
        // Searching from index 15 allows a space at 15, so line one keeps at most 15 characters.
        // Example: "Ancient Stone Watchtower" (24 chars) splits after "Stone" into "Ancient Stone"
        // and "Watchtower".
        int at = name.lastIndexOf(' ', SIGN_LINE_CHARS);
        // A break at index 0 would leave line one empty, so that case is treated like no space at
        // all.
        if (at <= 0) return new String[]{name, ""};
        return new String[]{name.substring(0, at), name.substring(at + 1)};
    }

    /** Saves new anchors, then drains dirty chunks up to the budget. */
    public static void tick(ServerLevel world) {
        // Anchors are saved before any sign writes, so a route found this tick can already reach
        // them.
        for (Pending p = UNSAVED.poll(); p != null; p = UNSAVED.poll())
            Gen2MapState.get(world).addSignAnchor(p.edgeKey, p.pos.asLong(), p.townA, p.townB);

        // The chunk-budget loop is skipped when nothing is waiting.
        if (DIRTY.isEmpty()) return;
        for (int done = 0; done < CHUNK_BUDGET_PER_TICK; done++) {
            Long chunkKey = DIRTY.poll();
            if (chunkKey == null) return;
            // The mark is removed before draining, so a chunk that is requeued during the drain
            // goes back on DIRTY.
            DIRTY_MARKS.remove(chunkKey);
            drainChunk(world, chunkKey);
        }
    }

    private static void drainChunk(ServerLevel world, long chunkKey) {
        List<Pending> queue = BY_CHUNK.get(chunkKey);
        if (queue == null) return;
        int cx = ChunkPos.getX(chunkKey);
        int cz = ChunkPos.getZ(chunkKey);
        // Never force a chunk into existence here - the sign just waits.
        LevelChunk chunk = world.getChunkSource().getChunk(cx, cz, false);
        // An unloaded chunk keeps its queue as it is and goes back on DIRTY; its signs wait for it.
        if (chunk == null) { if (DIRTY_MARKS.add(chunkKey)) DIRTY.add(chunkKey); return; }

        List<Pending> batch;
        // Copying then clearing under the list's lock keeps signs queued during the writes; they
        // land in the now-empty list.
        synchronized (queue) { batch = new ArrayList<>(queue); queue.clear(); }
        List<Pending> unfinished = new ArrayList<>();
        int writes = 0;

        for (Pending p : batch) {
            if (writes >= WRITE_BUDGET_PER_CHUNK) { unfinished.add(p); continue; }
            // The budget counts every entry handled, including stale entries with no sign.
            writes++;
            if (chunk.getBlockEntity(p.pos) instanceof SignBlockEntity sign) {
                // Both faces are written: true sets the front text and false sets the back.
                sign.setText(routeText(world, p, true), true);
                sign.setText(routeText(world, p, false), false);
                sign.setChanged();
            }
            // else: stale entry (no sign there) - just drop it.
        }

        // The key goes only while its list is still empty, so a sign queued during the writes stays.
        if (unfinished.isEmpty()) BY_CHUNK.computeIfPresent(chunkKey, (k, queued) -> queued.isEmpty() ? null : queued);
        else requeueLater(chunkKey, unfinished);
    }

    /** Puts a chunk's queue back and charges each sign one attempt. Signs whose
     *  attempt budget is spent are dropped. */
    private static void requeueLater(long chunkKey, List<Pending> entries) {
        List<Pending> keep = new ArrayList<>();
        synchronized (entries) {
            for (Pending p : entries) {
                p.attempts++;
                // Only entries left over the per-chunk budget come here; their chunk was loaded.
                if (p.attempts < MAX_ATTEMPTS) keep.add(p);
            }
        }
        if (keep.isEmpty()) { BY_CHUNK.computeIfPresent(chunkKey, (k, queued) -> queued.isEmpty() ? null : queued); return; }
        // Merged in front of the signs queued for this chunk since the batch was taken, which stay.
        BY_CHUNK.merge(chunkKey, Collections.synchronizedList(keep), (queued, back) -> {
            queued.addAll(0, back);
            return queued;
        });
        if (DIRTY_MARKS.add(chunkKey)) DIRTY.add(chunkKey);
    }

    public static void load(ServerLevel world) {
        // Anchors load only once per run; clear() resets the flag so the next world loads its own.
        if (loaded) return;
        loaded = true;
        for (var e : Gen2MapState.get(world).signAnchors().entrySet()) {
            long edge = e.getKey();
            var anchors = e.getValue();
            // Restore every saved anchor so a later discovery can find its sign.
            List<Pending> restored = ANCHORS.computeIfAbsent(edge,
                k -> Collections.synchronizedList(new ArrayList<>()));
            for (long packed : anchors.positions())
                restored.add(new Pending(BlockPos.of(packed), edge, anchors.townA(), anchors.townB()));
        }
    }

    public static void clear() {
        BY_CHUNK.clear();
        DIRTY.clear();
        DIRTY_MARKS.clear();
        ANCHORS.clear();
        UNSAVED.clear();
        // Everything is reset, including sign writes still pending, so texts not yet written are
        // lost.
        loaded = false;
    }
}
