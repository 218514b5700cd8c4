/*
 * Registers the routes command tree with Brigadier and implements each branch as a static handler.
 * Most handlers read the caller's position, fetch state for the level (route data, map state, the
 * zone override layer or the declared settlement graph), query or change it, and report back in
 * chat. Handlers that change the road network clear the network cache, and where a road itself
 * goes or returns, the planner cache too, so chunks generated later see the change. Long surveys
 * run on a background worker and hand their chat messages back through the server's executor. Zone
 * edits follow one order: write to the override layer, push overrides to players, then report.
 */
package com.callaria.route;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.callaria.Routes;
import com.callaria.config.ConfigCommand;
import com.callaria.config.RoutesConfig;
import com.callaria.gen2.Gen2Common;
import com.callaria.gen2.Gen2ManualGraph;
import com.callaria.gen2.Gen2Map;
import com.callaria.gen2.Gen2MapState;
import com.callaria.gen2.Gen2Names;
import com.callaria.gen2.Gen2Progress;
import com.callaria.gen2.Gen2RoadFeature;
import com.callaria.gen2.Gen2Waypoints;
import com.callaria.gen2.Gen2ZoneOverrides;
import com.callaria.gen2.RoadNetwork;
import com.callaria.gen2.RoutePlanner;
import com.callaria.gen2.RouteWorkers;
import com.callaria.gen2.SettlementGraph;
import com.callaria.gen2.SettlementScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Holds only static handlers; the private constructor stops anyone creating an instance.
 */
public final class RouteCommand {

    private RouteCommand() {}

    /**
     * Builds the whole tree in one dispatcher.register call, then registers a second literal that
     * redirects to the returned root, so both spellings reach every branch. Handlers usually
     * return 1 on success and sometimes 0 when nothing was found or done; Brigadier passes that
     * int back as the command result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Branches with no requires clause (status, list, nearest and the bare zone lookup) are
        // open to every source; the rest need permission level 2. Optional arguments are a literal
        // that runs with a default plus a child argument that overrides it: scan defaults to 8
        // chunks, debug bench to 400 columns, debug chunks to 64 chunks 20000 blocks away, towns,
        // graph, edges, verify, gaps and bridge to 128, paint to 8, areas to 16 and settlements to
        // 64. The integer argument types enforce their ranges before any handler runs.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("routes")
                        .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(Commands.literal("list")
                                .executes(ctx -> list(ctx.getSource(), true, true))
                                .then(Commands.literal("cities")
                                        .executes(ctx -> list(ctx.getSource(), true, false)))
                                .then(Commands.literal("routes")
                                        .executes(ctx -> list(ctx.getSource(), false, true))))
                        .then(Commands.literal("nearest").executes(ctx -> nearest(ctx.getSource())))
                        .then(Commands.literal("zone").executes(ctx -> zone(ctx.getSource()))
                                .then(Commands.literal("override")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .suggests((ctx, b) -> {
                                                    // Offers every word that zoneKind accepts. The
                                                    // argument is a plain word, so an unknown kind still
                                                    // parses and the handler rejects it.
                                                    for (String k : ZONE_KINDS) b.suggest(k);
                                                    // The suggestions are computed synchronously, so the
                                                    // future is already complete when it is returned.
                                                    return b.buildFuture();
                                                })
                                                .executes(ctx -> zoneOverride(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "kind"), false))
                                                .then(Commands.literal("force")
                                                        .executes(ctx -> zoneOverride(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "kind"),
                                                                true)))))
                                .then(Commands.literal("clear")
                                        .requires(s -> s.hasPermission(2))
                                        .executes(ctx -> zoneClear(ctx.getSource(), false))
                                        .then(Commands.literal("force")
                                                .executes(ctx -> zoneClear(ctx.getSource(), true))))
                                .then(Commands.literal("info")
                                        .requires(s -> s.hasPermission(2))
                                        .executes(ctx -> zoneInfo(ctx.getSource())))
                                .then(Commands.literal("create")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .suggests((ctx, b) -> {
                                                    // Same list as override's kind. For create, kind,
                                                    // from and to are positional, and name and force may
                                                    // follow them.
                                                    for (String k : ZONE_KINDS) b.suggest(k);
                                                    return b.buildFuture();
                                                })
                                                .then(Commands.argument("from", ColumnPosArgument.columnPos())
                                                        .then(Commands
                                                                .argument("to", ColumnPosArgument.columnPos())
                                                                .executes(ctx -> zoneCreate(ctx, null, false))
                                                                .then(Commands
                                                                        .argument("name",
                                                                                StringArgumentType.word())
                                                                        .executes(ctx -> zoneCreate(ctx,
                                                                                StringArgumentType
                                                                                        .getString(ctx,
                                                                                                "name"),
                                                                                false))
                                                                        .then(Commands.literal("force")
                                                                                .executes(ctx -> zoneCreate(
                                                                                        ctx,
                                                                                        StringArgumentType
                                                                                                .getString(
                                                                                                        ctx,
                                                                                                        "name"),
                                                                                        true)))))))
                                        )
                                .then(Commands.literal("expand")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests(RouteCommand::suggestZones)
                                                .then(Commands.argument("from", ColumnPosArgument.columnPos())
                                                        .then(Commands
                                                                .argument("to", ColumnPosArgument.columnPos())
                                                                .executes(ctx -> zoneExpand(ctx, false))
                                                                .then(Commands.literal("force")
                                                                        .executes(ctx -> zoneExpand(ctx, true)))))))
                                .then(Commands.literal("reduce")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests(RouteCommand::suggestZones)
                                                .then(Commands.argument("from", ColumnPosArgument.columnPos())
                                                        .then(Commands
                                                                .argument("to", ColumnPosArgument.columnPos())
                                                                .executes(RouteCommand::zoneReduce)))))
                                .then(Commands.literal("delete")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests(RouteCommand::suggestZones)
                                                .executes(ctx -> zoneDelete(ctx, false))
                                                .then(Commands.literal("force")
                                                        .executes(ctx -> zoneDelete(ctx, true)))))
                                .then(Commands.literal("rename")
                                        .requires(s -> s.hasPermission(2))
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests(RouteCommand::suggestZones)
                                                .then(Commands
                                                        .argument("newName", StringArgumentType.word())
                                                        .executes(RouteCommand::zoneRename))))
                                .then(Commands.literal("list")
                                        .requires(s -> s.hasPermission(2))
                                        .executes(ctx -> zoneList(ctx.getSource()))))
                        .then(Commands.literal("scan")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> scan(ctx.getSource(), 8))
                                .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> scan(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radiusChunks")))))
                        .then(Commands.literal("connect")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> connect(ctx.getSource())))
                        .then(Commands.literal("debug").requires(s -> s.hasPermission(2))
                                .then(Commands.literal("structures")
                                        .executes(ctx -> dump(ctx.getSource(), RouteGenerator.dumpStructures(
                                                ctx.getSource().getLevel()))))
                                .then(Commands.literal("bench")
                                        .executes(ctx -> gen2Bench(ctx.getSource(), 400))
                                        .then(Commands.argument("columns", IntegerArgumentType.integer(16, 10000))
                                                .executes(ctx -> gen2Bench(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "columns")))))
                                .then(Commands.literal("chunks")
                                        .executes(ctx -> gen2ChunkBench(ctx.getSource(), 64, 20000))
                                        .then(Commands
                                                .argument("count", IntegerArgumentType.integer(4, 4096))
                                                .executes(ctx -> gen2ChunkBench(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "count"), 20000))
                                                .then(Commands
                                                        .argument("awayBlocks",
                                                                IntegerArgumentType.integer(0, 2_000_000))
                                                        .executes(ctx -> gen2ChunkBench(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                IntegerArgumentType.getInteger(ctx,
                                                                        "awayBlocks"))))))
                                .then(Commands.literal("towns")
                                        .executes(ctx -> gen2Towns(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Towns(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("graph")
                                        .executes(ctx -> gen2Graph(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Graph(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("edges")
                                        .executes(ctx -> gen2Edges(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Edges(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("paint")
                                        .executes(ctx -> gen2Paint(ctx.getSource(), 8))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(1, 32))
                                                .executes(ctx -> gen2Paint(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("areas")
                                        .executes(ctx -> gen2Areas(ctx.getSource(), 16))
                                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(1, 48))
                                                .executes(ctx -> gen2Areas(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("verify")
                                        .executes(ctx -> gen2Verify(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Verify(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("gaps")
                                        .executes(ctx -> gen2Gaps(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Gaps(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("bridge")
                                        .executes(ctx -> gen2Bridge(ctx.getSource(), 128))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 512))
                                                .executes(ctx -> gen2Bridge(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("settlements")
                                        .executes(ctx -> gen2Settlements(ctx.getSource(), 64))
                                        .then(Commands
                                                .argument("radiusChunks", IntegerArgumentType.integer(8, 256))
                                                .executes(ctx -> gen2Settlements(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx,
                                                                "radiusChunks")))))
                                .then(Commands.literal("spawn")
                                        .executes(ctx -> gen2Spawn(ctx.getSource())))
                                .then(Commands.literal("step")
                                        .executes(ctx -> gen2Step(ctx.getSource())))
                        )
                        .then(Commands.literal("settlement")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.literal("add")
                                        .executes(ctx -> settlementAdd(ctx.getSource(), null))
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(ctx -> settlementAdd(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(Commands.literal("remove")
                                        .executes(ctx -> settlementRemove(ctx.getSource())))
                                .then(Commands.literal("restore")
                                        .executes(ctx -> settlementRestore(ctx.getSource())))
                                .then(Commands.literal("list")
                                        .executes(ctx -> settlementList(ctx.getSource())))
                                .then(Commands.literal("connect")
                                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                                .suggests((ctx, b) -> suggestDeclared(ctx.getSource(), b,
                                                        true))
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .suggests((ctx, b) -> suggestDeclared(
                                                                ctx.getSource(), b, false))
                                                        .executes(ctx -> settlementConnect(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                IntegerArgumentType.getInteger(ctx, "z"))))))
                                .then(Commands.literal("disconnect")
                                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                                .suggests((ctx, b) -> suggestDeclared(ctx.getSource(), b,
                                                        true))
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .suggests((ctx, b) -> suggestDeclared(
                                                                ctx.getSource(), b, false))
                                                        .executes(ctx -> settlementDisconnect(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                IntegerArgumentType.getInteger(ctx,
                                                                        "z"))))))
                                .then(Commands.literal("reconnect")
                                        .executes(ctx -> settlementReconnect(ctx.getSource(), false, 0, 0))
                                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> settlementReconnect(ctx.getSource(),
                                                                true,
                                                                IntegerArgumentType.getInteger(ctx, "x"),
                                                                IntegerArgumentType.getInteger(ctx, "z")))))))
                        .then(Commands.literal("remove")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> removeHere(ctx.getSource())))
                        .then(ConfigCommand.build())
                        .then(Commands.literal("addcity")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> addCity(ctx.getSource(), "Gym"))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> addCity(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("rename")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> rename(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("delcity")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> delCity(ctx.getSource())))
                        .then(Commands.literal("tp")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("city", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions always read the overworld's route data,
                                            // whatever dimension the caller is in, matching
                                            // teleport, which also looks cities up in the
                                            // overworld.
                                            ServerLevel world = ctx.getSource().getServer().overworld();
                                            RouteData data = RouteData.get(world);
                                            // Only cities with a real name are offered, because
                                            // teleport only matches those, so an unnamed town
                                            // could never be reached by name.
                                            for (BlockPos city : data.cities())
                                                if (data.hasRealName(city))
                                                    builder.suggest(data.nameOf(city));
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> teleport(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "city")))))
                        .then(Commands.literal("weave")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> weave(ctx.getSource(), 4))
                                .then(Commands.argument("loops", IntegerArgumentType.integer(1, 16))
                                        .executes(ctx -> weave(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "loops")))))
                        .then(Commands.literal("repaint").requires(s -> s.hasPermission(2))
                                .executes(ctx -> repaint(ctx.getSource())))
                        .then(Commands.literal("reset")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> reset(ctx.getSource())))
        );
        // The alias redirects to the root node built above rather than copying it, so any branch
        // added to that tree is reachable under both names.
        dispatcher.register(Commands.literal("cobblemonroutes").redirect(root));
    }

    /**
     * Sends a translated message under the chat prefix without broadcasting it to operators, and
     * always returns 1 so a handler can return its value directly. nearest and zone ignore that
     * value and return 0 after their nothing-found message.
     */
    private static int feedback(CommandSourceStack source, String key, Object... args) {
        source.sendSuccess(() -> prefixed(Component.translatable(key, args)), false);
        return 1;
    }

    /**
     * Appends the dark aqua tag and the body as siblings of an empty parent, so the body keeps its
     * own style instead of taking on the tag's colour.
     */
    private static Component prefixed(Component body) {
        return Component.empty()
                .append(Component.literal("[Routes] ").withStyle(ChatFormatting.DARK_AQUA))
                .append(body);
    }

    /**
     * Splits multi-line text on newlines and sends each line as its own grey chat message. It
     * always returns 1, so every handler that returns dump(...) reports success, even for refusals
     * and error messages.
     */
    private static int dump(CommandSourceStack source, String raw) {
        for (String text : raw.split("\n")) {
            // The loop variable is effectively final for each pass, which lets the supplier lambda
            // capture it.
            source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Counts named cities by walking the city list and testing each one for a real name, while
     * towns is the full count including unnamed ones. The translation receives towns, named,
     * discovered nodes, completed routes and queued routes in that order, so the key's
     * placeholders must follow that order.
     */
    private static int status(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        int named = 0;
        for (BlockPos city : data.cities()) if (data.hasRealName(city)) named++;
        int towns = data.cityCount();
        int nodes = RouteGenerator.discoveredCount(world);
        int queued = RouteGenerator.queuedCount();
        int completed = data.completedNamedRoutes().size();
        feedback(source, "command.routes.status", towns, named, nodes, completed, queued);
        // Only the first 16 route description lines are sent; any further lines collapse into one
        // trailing count line.
        sendCapped(source, RouteData.get(world).describeRoutes(), 16);
        return 1;
    }

    /**
     * The cities and routes flags choose which halves to print; the bare list branch sets both.
     * Each half sends a count header and then at most 24 entry lines.
     */
    private static int list(CommandSourceStack source, boolean cities, boolean routes) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        if (cities) {
            List<BlockPos> all = data.cities();
            feedback(source, "command.routes.list.towns", all.size());
            // The unnamed label is resolved to a plain string once, on the server, and reused for
            // every unnamed town line.
            String unnamed = Component.translatable("command.routes.town.unnamed").getString();
            // Each town line is its name or the unnamed label, followed by its x and z; the height
            // is not shown.
            sendCapped(source, all.stream()
                    .map(city -> (data.hasRealName(city) ? data.nameOf(city) : unnamed)
                            + " — " + city.getX() + ", " + city.getZ()).toList(), 24);
        }
        if (routes) {
            List<RouteData.NamedRoute> all = data.completedNamedRoutes();
            feedback(source, "command.routes.list.routes", all.size());
            // Route lines name both end cities with nameOf, even when an end has no real name.
            sendCapped(source, all.stream()
                    .map(route -> route.name() + " — " + data.nameOf(route.a())
                            + " ↔ " + data.nameOf(route.b())).toList(), 24);
        }
        return 1;
    }

    /**
     * Finds the closest city by squared horizontal distance and the closest completed route by
     * squared distance to the segment joining its two ends. It then reports each one that exists,
     * with its rounded distance and compass heading, and returns 0 only when both lists are empty.
     */
    private static int nearest(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        BlockPos pos = BlockPos.containing(source.getPosition());
        BlockPos city = null;
        // Starting at MAX_VALUE means the first candidate always wins, so city stays null only
        // when the list is empty.
        double citySq = Double.MAX_VALUE;
        for (BlockPos candidate : data.cities()) {
            double dx = candidate.getX() - pos.getX();
            double dz = candidate.getZ() - pos.getZ();
            // Squared distances are compared so the square root is taken only once, for the
            // message.
            double sq = dx * dx + dz * dz;
            if (sq < citySq) { citySq = sq; city = candidate; }
        }
        RouteData.NamedRoute route = null;
        double routeSq = Double.MAX_VALUE;
        for (RouteData.NamedRoute candidate : data.completedNamedRoutes()) {
            // A route is measured as the straight segment between its end cities, not as the path
            // the road actually takes.
            double sq = RouteTracker.distToSegmentSq(pos, candidate.a(), candidate.b());
            if (sq < routeSq) { routeSq = sq; route = candidate; }
        }
        if (city == null && route == null) {
            feedback(source, "command.routes.nearest.nothing");
            return 0;
        }
        if (city != null) {
            String name = data.hasRealName(city) ? data.nameOf(city)
                    : Component.translatable("command.routes.town.unnamed").getString();
            feedback(source, "command.routes.nearest.town", name,
                    Math.round(Math.sqrt(citySq)), heading(pos, city));
        }
        if (route != null) {
            // The heading for a route points at the segment's midpoint, at the player's own
            // height. Integer division truncates, so ends at x 0 and 101 give a midpoint x of 50.
            BlockPos mid = new BlockPos((route.a().getX() + route.b().getX()) / 2, pos.getY(),
                    (route.a().getZ() + route.b().getZ()) / 2);
            feedback(source, "command.routes.nearest.route", route.name(),
                    data.nameOf(route.a()), data.nameOf(route.b()),
                    Math.round(Math.sqrt(routeSq)), heading(pos, mid));
        }
        return 1;
    }

    /**
     * Reports what the player's chunk counts as: a city, a route, or otherwise the enclosed area
     * that contains it, or wilderness.
     */
    private static int zone(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        List<BlockPos> cities = data.cities();
        List<RouteData.NamedRoute> routes = data.completedNamedRoutes();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        // With no cities and no routes nothing could be hit, so this returns 0 before hitAt is
        // ever called.
        if (cities.isEmpty() && routes.isEmpty()) {
            feedback(source, "command.routes.zone.nothing");
            return 0;
        }
        // hit.index() is an index into the same cities and routes lists passed here, so those
        // exact lists are used to read the entry back below.
        ZonePaint.Hit hit = RouteTracker.hitAt(cities, routes, chunk.x, chunk.z);
        // The switch lists CITY, ROUTE and AREA with no default, so a new category in
        // ZonePaint.Hit would stop this compiling until it is handled here.
        Component description = switch (hit.category()) {
            case CITY -> {
                BlockPos city = cities.get(hit.index());
                yield Component.translatable("command.routes.zone.city", data.hasRealName(city)
                        ? data.nameOf(city)
                        : Component.translatable("command.routes.town.unnamed").getString());
            }
            case ROUTE -> {
                RouteData.NamedRoute route = routes.get(hit.index());
                yield Component.translatable("command.routes.zone.route", route.name(),
                        data.nameOf(route.a()), data.nameOf(route.b()));
            }
            case AREA -> {
                // WILD is the region lookup's "no enclosed region" value, so it is read
                // as wilderness.
                long region = RouteTracker.regions(data, cities, routes).regionOf(chunk.x, chunk.z);
                if (region == AreaRegions.WILD) yield Component.translatable("command.routes.zone.wild");
                // An area with no stored name falls back to the translated unnamed-area label.
                String name = data.areaName(region);
                yield Component.translatable("command.routes.zone.area", name != null ? name
                        : Component.translatable("command.routes.area.unnamed").getString());
            }
        };
        feedback(source, "command.routes.zone", chunk.x, chunk.z, description);
        return 1;
    }

    // ---- zone overrides ---------------------------------------------------

    private static final String[] ZONE_KINDS =
            {"city", "road", "cave", "bridge", "aquatic", "subaquatic", "none"};
    /**
     * Upper bound on chunks in one create, expand or reduce box. A box of 32 by 32 chunks (512
     * blocks square) is exactly 1024 and allowed; 33 by 32 is refused. boxChunks and tooBig both
     * measure against it.
     */
    private static final int MAX_ZONE_CHUNKS = 1024;

    /**
     * Maps a command word to its stored kind byte. Lower-casing uses the root locale, so the
     * result does not depend on the server's language. Any other word returns null, which callers
     * turn into an error message. The words must stay in step with ZONE_KINDS and zoneKindName.
     */
    private static Byte zoneKind(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "city" -> Gen2Map.KIND_CITY;
            case "road" -> Gen2Map.KIND_ROAD;
            case "cave" -> Gen2Map.KIND_CAVE;
            case "bridge" -> Gen2Map.KIND_BRIDGE;
            case "aquatic" -> Gen2Map.KIND_AQUATIC;
            case "subaquatic" -> Gen2Map.KIND_SUBAQUATIC;
            case "none" -> Gen2ZoneOverrides.KIND_NONE;
            default -> null;
        };
    }

    /**
     * Inverse of zoneKind, used for messages; a byte with no word prints as "kind" followed by its
     * number rather than failing.
     */
    private static String zoneKindName(byte kind) {
        return switch (kind) {
            case Gen2Map.KIND_CITY -> "city";
            case Gen2Map.KIND_ROAD -> "road";
            case Gen2Map.KIND_CAVE -> "cave";
            case Gen2Map.KIND_BRIDGE -> "bridge";
            case Gen2Map.KIND_AQUATIC -> "aquatic";
            case Gen2Map.KIND_SUBAQUATIC -> "subaquatic";
            case Gen2ZoneOverrides.KIND_NONE -> "none";
            default -> "kind " + kind;
        };
    }

    /**
     * Builds the origin suffix for a stored entry. A null owner means the kind came from the
     * generator; otherwise the suffix names the author and, when one is set, the zone the chunk
     * belongs to. The leading space lets callers append it directly.
     */
    private static String zoneOrigin(Gen2ZoneOverrides.Entry entry) {
        if (entry.owner() == null) return " (the generator's paint)";
        return entry.zone() == null
                ? " (authored by " + entry.owner() + ")"
                : " (zone " + entry.zone() + ", authored by " + entry.owner() + ")";
    }

    /** Authors the kind of the chunk under the player. It changes what the
     *  chunk COUNTS AS, not what was built in it. */
    private static int zoneOverride(CommandSourceStack source, String kindWord, boolean force) {
        // The kind is checked before any state is read, so a mistyped kind writes nothing.
        Byte kind = zoneKind(kindWord);
        if (kind == null) {
            return dump(source, "zone override: unknown kind \"" + kindWord
                    + "\". One of: " + String.join(", ", ZONE_KINDS));
        }
        ServerLevel world = source.getLevel();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        // The chunk is keyed by its packed long, the same key that the map state and the override
        // layer use everywhere in this class.
        long key = ChunkPos.asLong(chunk.x, chunk.z);
        Gen2MapState map = Gen2MapState.get(world);
        // The drawn map is passed so set can compare against what the chunk already reads as. The
        // fifth argument is the zone name, and it is null here, so a one-chunk override belongs to
        // no zone. force is what the refusal message tells the user to repeat with.
        Gen2ZoneOverrides.Result result = Gen2ZoneOverrides.get(world)
                .set(map, key, kind, source.getTextName(), null, force);
        Gen2ZoneOverrides.Entry previous = result.previous();
        // UNCHANGED and REFUSED both return before the broadcast, so players are only sent
        // overrides once something has actually been written.
        if (result.outcome() == Gen2ZoneOverrides.Outcome.UNCHANGED) {
            return dump(source, "zone override: chunk " + chunk.x + ", " + chunk.z
                    + " already reads as " + zoneKindName(kind) + zoneOrigin(previous)
                    + " — nothing written.");
        }
        if (result.outcome() == Gen2ZoneOverrides.Outcome.REFUSED) {
            return dump(source, "zone override: REFUSED — chunk " + chunk.x + ", " + chunk.z
                    + " is " + zoneKindName(previous.kind()) + zoneOrigin(previous)
                    + ". Moving a chunk from one zone to another changes which zone a catch"
                    + " already made in it belongs to, so it is never done by accident:"
                    + " repeat as `/routes zone override " + kindWord + " force`.");
        }
        // The broadcast follows the write so players receive the new state; the returned count is
        // the number of players reached, printed for the admin.
        int sent = Gen2Map.broadcastOverrides(world);
        // The undo hint depends on who owned the chunk before. A generator-owned chunk is undone
        // by clearing it; an authored one is undone by forcing its old kind back.
        return dump(source, "zone override: chunk " + chunk.x + ", " + chunk.z
                + " is now " + zoneKindName(kind)
                + ", was " + zoneKindName(previous.kind()) + zoneOrigin(previous)
                + ". Pushed to " + sent + " player(s)."
                + " Undo with " + (previous.owner() == null
                        ? "`/routes zone clear`" : "`/routes zone override "
                        + zoneKindName(previous.kind()) + " force`") + ".");
    }

    /** Hand a chunk back to the generator. */
    private static int zoneClear(CommandSourceStack source, boolean force) {
        // Removes the authored kind from the player's chunk so the drawn kind shows through again.
        // A refusal names the author and points to the force variant.
        ServerLevel world = source.getLevel();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        long key = ChunkPos.asLong(chunk.x, chunk.z);
        Gen2MapState map = Gen2MapState.get(world);
        // An UNCHANGED outcome here means nothing was authored on the chunk, and previous then
        // carries the kind the generator gave it.
        Gen2ZoneOverrides.Result result = Gen2ZoneOverrides.get(world)
                .clear(map, key, source.getTextName(), force);
        Gen2ZoneOverrides.Entry previous = result.previous();
        if (result.outcome() == Gen2ZoneOverrides.Outcome.UNCHANGED) {
            return dump(source, "zone clear: chunk " + chunk.x + ", " + chunk.z
                    + " carries no authored zone — it already reads as "
                    + zoneKindName(previous.kind()) + ", straight from the generator.");
        }
        if (result.outcome() == Gen2ZoneOverrides.Outcome.REFUSED) {
            return dump(source, "zone clear: REFUSED — the " + zoneKindName(previous.kind())
                    + " on chunk " + chunk.x + ", " + chunk.z + " was authored by "
                    + previous.owner() + ". Repeat as `/routes zone clear force`.");
        }
        int sent = Gen2Map.broadcastOverrides(world);
        // After the clear the drawn kind shows through again — say which, so
        // the admin sees what comes back.
        Byte drawn = map.chunks().get(key);
        // A null drawn kind means the map state holds no entry for this chunk, reported as "no
        // zone".
        return dump(source, "zone clear: chunk " + chunk.x + ", " + chunk.z
                + " goes back to " + (drawn == null ? "no zone" : zoneKindName(drawn))
                + ", the generator's own — dropped the " + zoneKindName(previous.kind())
                + " authored by " + previous.owner() + ". Pushed to " + sent + " player(s).");
    }

    /** What the chunk under the player reads as: drawn, authored and effective kind. */
    private static int zoneInfo(CommandSourceStack source) {
        // Lists three readings of the chunk under the player without changing anything: drawn from
        // the map state, authored from the override layer, and effective as the layer computes it
        // from both. It also prints the layer's authored-chunk count and the map's revision.
        ServerLevel world = source.getLevel();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        long key = ChunkPos.asLong(chunk.x, chunk.z);
        Gen2MapState map = Gen2MapState.get(world);
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
        Byte drawn = map.chunks().get(key);
        Gen2ZoneOverrides.Entry authored = layer.override(key);
        List<String> lines = new ArrayList<>();
        lines.add("zone info: chunk " + chunk.x + ", " + chunk.z);
        lines.add("  drawn      " + (drawn == null ? "nothing" : zoneKindName(drawn)));
        lines.add("  authored   " + (authored == null ? "nothing"
                : zoneKindName(authored.kind()) + " by " + authored.owner()));
        lines.add("  effective  " + zoneKindName(layer.effective(map, key).kind()));
        lines.add("  " + layer.size() + " authored chunk(s) in this world;"
                + " map revision " + map.revision());
        return dump(source, String.join("\n", lines));
    }

    // ---- zones — the editable unit ----------------------------------------

    private static java.util.concurrent.CompletableFuture<
            Suggestions> suggestZones(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {
        // Suggests every authored zone name for the name argument of expand, reduce, delete and
        // rename; an unknown name still parses and is rejected by the handler.
        for (var zone : Gen2ZoneOverrides.get(ctx.getSource().getLevel()).zones()) {
            builder.suggest(zone.name());
        }
        return builder.buildFuture();
    }

    /** The chunks of a block-space box, or null when it covers more than
     *  MAX_ZONE_CHUNKS chunks. */
    private static List<Long> boxChunks(ColumnPos from, ColumnPos to) {
        // Shifting block coordinates right by four gives chunk coordinates rounded down, so
        // negative blocks land correctly: block -1 is in chunk -1, blocks 0 to 15 in chunk 0. min
        // and max make the box independent of argument order, and both ends are included.
        int x0 = Math.min(from.x(), to.x()) >> 4;
        int x1 = Math.max(from.x(), to.x()) >> 4;
        int z0 = Math.min(from.z(), to.z()) >> 4;
        int z1 = Math.max(from.z(), to.z()) >> 4;
        // The count is taken as a long before the comparison, so a box spanning huge coordinates
        // cannot wrap around int and slip under the limit. For example, 0,0 to 511,511 gives 32 by
        // 32 = 1024 and passes.
        long count = (long) (x1 - x0 + 1) * (z1 - z0 + 1);
        if (count > MAX_ZONE_CHUNKS) return null;
        // The int cast cannot lose digits, since count is at most MAX_ZONE_CHUNKS by this point.
        List<Long> out = new ArrayList<>((int) count);
        // Chunks are listed with x outer and z inner, and callers receive them in that order.
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) out.add(ChunkPos.asLong(cx, cz));
        }
        return out;
    }

    /**
     * Text for a refused box. It counts chunks as boxChunks does, so blocks 15 to 16 give wide 2:
     * they cover 2 chunks.
     */
    private static String tooBig(ColumnPos from, ColumnPos to) {
        // Example: from 0,0 to 1000,1000 gives 1000 >> 4 = 62, so wide and deep are both 63, and
        // 3969 chunks is refused with this text.
        int wide = (Math.max(from.x(), to.x()) >> 4) - (Math.min(from.x(), to.x()) >> 4) + 1;
        int deep = (Math.max(from.z(), to.z()) >> 4) - (Math.min(from.z(), to.z()) >> 4) + 1;
        return "that box is " + wide + " x " + deep + " = " + (wide * deep)
                + " chunks; the limit is " + MAX_ZONE_CHUNKS
                + ". Nothing was written — do it in pieces with `expand`.";
    }

    /** Summarises a region write: chunks written, unchanged and refused. */
    private static String regionReport(Gen2ZoneOverrides.RegionResult r, boolean force) {
        // The text always starts with the written count and ends with a full stop; the unchanged
        // and refused parts appear only when non-zero. Refusals are broken down by owning zone
        // from refusedByZone and joined with semicolons, for example "3 REFUSED (2 to north; 1 to
        // river)". The advice to repeat with force is left out when force was already set.
        StringBuilder sb = new StringBuilder();
        sb.append(r.written()).append(" chunk(s) written");
        if (r.unchanged() > 0) sb.append(", ").append(r.unchanged()).append(" already read that way");
        if (r.refused() > 0) {
            sb.append(", ").append(r.refused()).append(" REFUSED (");
            boolean first = true;
            for (Map.Entry<String, Integer> e : r.refusedByZone().entrySet()) {
                if (!first) sb.append("; ");
                sb.append(e.getValue()).append(" to ").append(e.getKey());
                first = false;
            }
            sb.append(")");
            if (!force) {
                sb.append(". Reassigning a chunk changes which zone a catch already made in it belongs"
                        + " to — repeat with `force` if that is what you mean.");
            }
        }
        return sb.append('.').toString();
    }

    /** The suffix a zone command carries: how many new enclosed areas the
     *  written chunks closed. */
    private static String areasReport(ServerLevel world, List<Long> written) {
        // Asks the waypoint code to find enclosed areas near the given chunks. It returns an empty
        // string when none were found, so callers can always concatenate the result; a non-empty
        // result starts with a space.
        int found = Gen2Waypoints.discoverEnclosedNear(world, written);
        return found == 0 ? "" : " " + found + " new area(s) closed by this.";
    }

    private static int zoneCreate(CommandContext<CommandSourceStack> ctx, String name, boolean force) {
        CommandSourceStack source = ctx.getSource();
        // The kind is read from the context rather than passed in, because every create variant
        // shares the same kind argument.
        Byte kind = zoneKind(StringArgumentType.getString(ctx, "kind"));
        if (kind == null) {
            return dump(source, "zone create: unknown kind. One of: "
                    + String.join(", ", ZONE_KINDS));
        }
        ColumnPos from = ColumnPosArgument.getColumnPos(ctx, "from");
        ColumnPos to = ColumnPosArgument.getColumnPos(ctx, "to");
        // A box over the limit is refused before the layer is touched, so nothing is partly
        // written.
        List<Long> chunks = boxChunks(from, to);
        if (chunks == null) return dump(source, "zone create: " + tooBig(from, to));
        ServerLevel world = source.getLevel();
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
        // With no name given, the layer supplies the next generated one. Only a name the user
        // chose is checked for a clash.
        String zoneName = name != null ? name : layer.nextZoneName();
        // A zone counts as existing only while it owns chunks, so the name of a zone whose chunks
        // were all reduced away can be used again.
        if (name != null && !layer.chunksOf(name).isEmpty()) {
            return dump(source, "zone create: a zone called " + name + " already exists."
                    + " Add to it with `/routes zone expand " + name + " <from> <to>`,"
                    + " or pick another name.");
        }
        Gen2ZoneOverrides.RegionResult result =
                layer.setRegion(Gen2MapState.get(world), chunks, kind,
                        source.getTextName(), zoneName, force);
        // The broadcast runs whatever the result, even when every chunk was unchanged or refused.
        int sent = Gen2Map.broadcastOverrides(world);
        // The zone's marker is announced only when at least one chunk was written, so a create
        // that was fully refused leaves no marker.
        if (result.written() > 0) Gen2Waypoints.announceZone(world, zoneName);
        // Area discovery covers the whole box, including chunks that were refused or already read
        // that way.
        String areas = areasReport(world, chunks);
        return dump(source, "zone create: " + zoneName + " is " + zoneKindName(kind)
                + " — " + regionReport(result, force) + areas + " Pushed to " + sent + " player(s)."
                + " The roads already in the ground do not change:"
                + " this authors what the chunks COUNT AS, not what was built in them.");
    }

    private static int zoneExpand(CommandContext<CommandSourceStack> ctx, boolean force) {
        CommandSourceStack source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        ServerLevel world = source.getLevel();
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
        // owned also serves as the existence check: an empty list means there is no zone of that
        // name.
        List<Long> owned = layer.chunksOf(name);
        if (owned.isEmpty()) {
            return dump(source, "zone expand: no zone called " + name + ". `/routes zone list`.");
        }
        // It paints in the zone's own kind.
        byte kind = layer.override(owned.get(0)).kind();
        ColumnPos from = ColumnPosArgument.getColumnPos(ctx, "from");
        ColumnPos to = ColumnPosArgument.getColumnPos(ctx, "to");
        List<Long> chunks = boxChunks(from, to);
        if (chunks == null) return dump(source, "zone expand: " + tooBig(from, to));
        // setRegion is given the existing name, so written chunks join this zone; regionReport
        // lists any refused chunks and which zones hold them.
        Gen2ZoneOverrides.RegionResult result =
                layer.setRegion(Gen2MapState.get(world), chunks, kind,
                        source.getTextName(), name, force);
        int sent = Gen2Map.broadcastOverrides(world);
        String areas = areasReport(world, chunks);
        // The new size is read after the write, so it includes the chunks just added.
        return dump(source, "zone expand: " + name + " (" + zoneKindName(kind) + ") — "
                + regionReport(result, force) + areas + " Now " + layer.chunksOf(name).size()
                + " chunk(s). Pushed to " + sent + " player(s).");
    }

    private static int zoneReduce(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        ServerLevel world = source.getLevel();
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
        // The zone's existence is checked before the box is parsed, so a wrong name fails first.
        if (layer.chunksOf(name).isEmpty()) {
            return dump(source, "zone reduce: no zone called " + name + ". `/routes zone list`.");
        }
        ColumnPos from = ColumnPosArgument.getColumnPos(ctx, "from");
        ColumnPos to = ColumnPosArgument.getColumnPos(ctx, "to");
        List<Long> chunks = boxChunks(from, to);
        if (chunks == null) return dump(source, "zone reduce: " + tooBig(from, to));
        // Forced, and scoped to this zone.
        Gen2ZoneOverrides.RegionResult result =
                layer.clearRegion(Gen2MapState.get(world), chunks, source.getTextName(), true, name);
        int sent = Gen2Map.broadcastOverrides(world);
        // left is read after the clear. A value of 0 means the zone owns nothing, and since this
        // class judges a zone's existence by its chunks, expand and delete can no longer find it.
        int left = layer.chunksOf(name).size();
        // Areas are checked again across the whole box, even where the zone owned no chunk.
        String areas = areasReport(world, chunks);
        return dump(source, "zone reduce: " + name + " — " + result.written()
                + " chunk(s) handed back to the generator, " + left
                + " left" + (left == 0 ? " (the zone is gone)" : "") + areas
                + " Pushed to " + sent + " player(s).");
    }

    private static int zoneDelete(CommandContext<CommandSourceStack> ctx, boolean force) {
        CommandSourceStack source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        ServerLevel world = source.getLevel();
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
        List<Long> owned = layer.chunksOf(name);
        if (owned.isEmpty()) {
            return dump(source, "zone delete: no zone called " + name + ". `/routes zone list`.");
        }
        // The zone's own chunk list is the region, scoped by its name. Without force, chunks
        // authored by someone else are refused, and the rest are cleared in the same call, as the
        // refusal message counts.
        Gen2ZoneOverrides.RegionResult result =
                layer.clearRegion(Gen2MapState.get(world), owned, source.getTextName(), force, name);
        // Players are updated before the refusal check, because a partial delete has already
        // cleared some chunks.
        int sent = Gen2Map.broadcastOverrides(world);
        // A partial delete reports the refusal along with how many chunks were taken anyway, and
        // skips the areas report.
        if (result.refused() > 0) {
            return dump(source, "zone delete: REFUSED — " + result.refused() + " of "
                    + owned.size() + " chunk(s) of " + name + " were authored by somebody else."
                    + " Repeat as `/routes zone delete " + name + " force` to take them anyway."
                    + (result.written() > 0 ? " " + result.written() + " of yours were taken." : ""));
        }
        String areas = areasReport(world, owned);
        return dump(source, "zone delete: " + name + " is gone — " + result.written()
                + " chunk(s) handed back to the generator." + areas
                + " Pushed to " + sent + " player(s).");
    }

    private static int zoneRename(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        String newName = StringArgumentType.getString(ctx, "newName");
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(source.getLevel());
        // renameZone returns false both for a missing old name and for a new name already taken,
        // so the message names both possibilities.
        if (!layer.renameZone(name, newName)) {
            return dump(source, "zone rename: either " + name + " does not exist or "
                    + newName + " is already taken. `/routes zone list`.");
        }
        // The new name is announced as a fresh marker; nothing here withdraws the old one.
        Gen2Waypoints.announceZone(source.getLevel(), newName);
        return dump(source, "zone rename: " + name + " is now " + newName + ". The old marker"
                + " stays on the map until you rejoin — Xaero owns runtime waypoints and this"
                + " mod cannot take one back off; the rejoin re-sends every zone from its"
                + " current name and centre.");
    }

    private static int zoneList(CommandSourceStack source) {
        Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(source.getLevel());
        List<Gen2ZoneOverrides.ZoneInfo> zones = layer.zones();
        // With no zones, every chunk counted by layer.size() is a one-off override, and the
        // message reports it as such.
        if (zones.isEmpty()) {
            return dump(source, "zone list: no authored zones in this world. "
                    + layer.size() + " one-off override(s) from `/routes zone override`,"
                    + " which belong to no zone.");
        }
        List<String> lines = new ArrayList<>();
        lines.add("zone list: " + zones.size() + " authored zone(s)");
        for (var zone : zones) {
            // A zone with no recorded owner prints "?".
            lines.add("  " + zone.name() + "  " + zoneKindName(zone.kind())
                    + "  " + zone.chunks() + " chunk(s)"
                    + "  by " + (zone.owner() == null ? "?" : zone.owner()));
        }
        return dump(source, String.join("\n", lines));
    }

    /**
     * Runs the surface estimator's benchmark at the player's column over the given number of
     * columns, then both logs and sends the returned text, so the figures also reach the server
     * log.
     */
    private static int gen2Bench(CommandSourceStack source, int columns) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        String result = com.callaria.gen2.SurfaceEstimator.benchmark(
                world, at.getX(), at.getZ(), columns);
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return 1;
    }

    /**
     * Counts chunk benchmark runs since this class was loaded. Each run turns the bearing one step
     * further, so repeated runs start on different ground. The count is not saved.
     */
    private static int chunkBenchRun;

    /** Times full generation of `count` chunks, walked in a square spiral
     *  around an origin `awayBlocks` from the player at a fresh bearing each
     *  run, and reports the per-chunk spread with the stage report. */
    private static int gen2ChunkBench(CommandSourceStack source, int count, int awayBlocks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // Run 0 has bearing 0, so its origin lies awayBlocks due east (+x). Each later run turns
        // about 137.5 degrees further.
        double bearing = (chunkBenchRun++ * 2.399963); // golden angle: fresh ground each run
        // The offset is added in blocks and the sum then shifted to chunk coordinates, so the
        // origin is the chunk containing that point.
        int originX = (at.getX() + (int) Math.round(Math.cos(bearing) * awayBlocks)) >> 4;
        int originZ = (at.getZ() + (int) Math.round(Math.sin(bearing) * awayBlocks)) >> 4;
        // The bench stats are reset, and recording is on only for this run; the finally block
        // switches it off even if generation throws, so later ordinary generation is not recorded.
        com.callaria.gen2.Gen2Bench.reset();
        com.callaria.gen2.Gen2Bench.setRecording(true);
        long[] each = new long[count];
        long wall0 = System.nanoTime();
        try {
            // x and z walk a square spiral outward from the origin with direction dx, dz. The turn
            // test fires at (0,0) before the first step, so the walk begins eastward.
            int x = 0, z = 0, dx = 0, dz = -1;
            for (int i = 0; i < count; i++) {
                long t0 = System.nanoTime();
                // Asking for FULL status with create set to true takes the chunk through every
                // generation stage on this thread, so each timing covers the whole pipeline. A
                // chunk that already exists is loaded rather than generated, which is why the
                // origin moves with each run.
                world.getChunk(originX + x, originZ + z, ChunkStatus.FULL, true);
                each[i] = System.nanoTime() - t0;
                // The turn test rotates the direction 90 degrees at each corner of the spiral. The
                // walk visits (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1),
                // (2,-1) and then turns down the next ring, never visiting a chunk twice.
                if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                    int t = dx; dx = -dz; dz = t;
                }
                x += dx;
                z += dz;
            }
        } finally {
            com.callaria.gen2.Gen2Bench.setRecording(false);
        }
        long wall = System.nanoTime() - wall0;
        long[] sorted = each.clone();
        // Percentiles index the sorted times. With 64 chunks, p50 is element 32, p90 element 57,
        // and p99 element 63, the same as max. Math.min keeps each index inside the array, and the
        // argument range guarantees at least four entries.
        Arrays.sort(sorted);
        long sum = 0;
        // The sum is in nanoseconds; the mean divides by 1e6 and then by count to give
        // milliseconds.
        for (long ns : sorted) sum += ns;
        // Reports the mod version, whether two generator switches are armed, the origin chunk,
        // wall time and the per-chunk spread, followed by the bench stage report measured against
        // the same wall time.
        String result = String.format(
                "chunkbench routes-%s armed=%s shaping=%s%n  origin chunk [%d, %d]  %d chunks in %.1f s%n  per chunk: mean %.1f ms  p50 %.1f  p90 %.1f  p99 %.1f  max %.1f ms%s",
                dev.architectury.platform.Platform.getMod("routes").getVersion(),
                Gen2Progress.gen2Armed(),
                Gen2Progress.shapingArmed(),
                originX, originZ, count, wall / 1e9,
                sum / 1e6 / count,
                sorted[(int) (count * 0.50)] / 1e6,
                sorted[Math.min(count - 1, (int) (count * 0.90))] / 1e6,
                sorted[Math.min(count - 1, (int) (count * 0.99))] / 1e6,
                sorted[count - 1] / 1e6,
                com.callaria.gen2.Gen2Bench.stageReport(wall));
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return 1;
    }

    /**
     * Enumerates settlements on the server thread, unlike graph, and times it. It sorts them
     * nearest first, prints the nearest eight, and returns 0 when none were found.
     */
    private static int gen2Towns(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        long t0 = System.nanoTime();
        List<SettlementScanner.Settlement> towns = SettlementScanner.enumerate(
                world, at.getX() >> 4, at.getZ() >> 4, radiusChunks);
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // Sorting uses squared block distance from the player's column; each printed line shows
        // the rounded square root.
        towns.sort(Comparator.comparingLong(
                s -> s.distSqTo(at.getX(), at.getZ())));
        StringBuilder sb = new StringBuilder(String.format(
                "gen2towns: %d settlement(s) within %d chunks, enumerated in %d ms",
                towns.size(), radiusChunks, ms));
        for (int i = 0; i < Math.min(8, towns.size()); i++) {
            SettlementScanner.Settlement s = towns.get(i);
            sb.append(String.format("%n  #%d (%d, %d) %s  dist %dm",
                    i + 1, s.blockX(), s.blockZ(), s.setId(),
                    Math.round(Math.sqrt(s.distSqTo(at.getX(), at.getZ())))));
        }
        String result = sb.toString();
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return towns.isEmpty() ? 0 : 1;
    }

    /** Scan-only preview: enumerate all settlements within the radius, build
     *  the road graph and plan every edge on a background worker, so the
     *  server thread is not locked. */
    private static int gen2Graph(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        source.sendSuccess(() -> Component.literal(
                "[Routes] gen2graph: planning in background…"), false);
        // Everything from enumeration to planning runs on the worker, using the level and position
        // captured above; the chat message is handed back through the server's executor, so it is
        // sent on the server thread.
        RouteWorkers.runAsync(RouteWorkers.Role.IDLE, () -> {
            long t0 = System.nanoTime();
            List<SettlementScanner.Settlement> towns = SettlementScanner.enumerate(
                    world, at.getX() >> 4, at.getZ() >> 4, radiusChunks);
            // Math.max(1, …) keeps at least one connection per town even when the config sets zero
            // or a negative number.
            List<SettlementGraph.Edge> edges = SettlementGraph.buildMutual(towns,
                    Math.max(1, Routes.cfg().max_route_connections),
                    RoadNetwork.edgeMax());
            // The edge total goes to the progress tracker before planning starts.
            Gen2Progress.announceTotal(edges.size());
            // Plan every edge.
            int failed = 0, cells = 0;
            long planMs = 0;
            for (SettlementGraph.Edge edge : edges) {
                RoutePlanner.Plan plan = RoutePlanner.plan(world, edge);
                planMs += plan.millis();
                // A failed plan adds only to failed; a successful one adds its cell count. The
                // report treats a thousand cells as one km, so 12,400 cells prints ~12.
                if (plan.failed()) { failed++; } else { cells += plan.cells().length; }
            }
            long totalMs = (System.nanoTime() - t0) / 1_000_000L;
            String result = String.format(
                    "gen2graph: %d towns -> %d edges | planned %d ok, %d failed | ~%d km of road | plan %d ms total (avg %d ms/edge), wall %d ms",
                    towns.size(), edges.size(), edges.size() - failed, failed,
                    Math.round(cells / 1000.0), planMs,
                    edges.isEmpty() ? 0 : planMs / edges.size(), totalMs);
            Routes.LOGGER.info("[Routes] {}", result);
            world.getServer().execute(() ->
                    source.sendSuccess(() -> Component.literal("[Routes] " + result), false));
        });
        return 1;
    }

    /** The pick radius for settlements, declared or generated: one and a half
     *  cluster radii. */
    private static int manualPickRadius() {
        // Integer arithmetic: a cluster radius of 100 gives 150, and 97 gives 145 (291 / 2,
        // truncated). The settlement commands compare squared distances against the square of this
        // value.
        return SettlementGraph.clusterRadius() * 3 / 2;
    }

    /** Offer the declared settlements so Tab shows coordinates, nearest the
     *  player first: x or z as the value, the pair as the tooltip. */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestDeclared(
            CommandSourceStack source, SuggestionsBuilder builder, boolean wantX) {
        BlockPos at = BlockPos.containing(source.getPosition());
        // The settlements are copied into a new list, so sorting does not reorder the manual
        // graph's own collection.
        List<Long> declared = new ArrayList<>(
                Gen2ManualGraph.get(source.getLevel()).settlements());
        declared.sort(Comparator.comparingLong(packed -> {
            // Differences are taken as long values, so squaring a large coordinate gap cannot
            // overflow int.
            long dx = Gen2ManualGraph.unpackX(packed) - (long) at.getX();
            long dz = Gen2ManualGraph.unpackZ(packed) - (long) at.getZ();
            return dx * dx + dz * dz;
        }));
        for (long packed : declared) {
            int x = Gen2ManualGraph.unpackX(packed);
            int z = Gen2ManualGraph.unpackZ(packed);
            // Each suggestion's value is one integer, x or z, with the pair as its tooltip. The z
            // list is not filtered by the x already typed, so it offers every declared z.
            builder.suggest(wantX ? x : z, Component.literal(x + ", " + z));
        }
        return builder.buildFuture();
    }

    private static int settlementAdd(CommandSourceStack source, String name) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // A false result is reported as a settlement already declared at the player's x and z.
        if (!Gen2ManualGraph.get(world).addSettlement(at.getX(), at.getZ(), name)) {
            return dump(source, "settlement: already declared at "
                    + at.getX() + ", " + at.getZ());
        }
        // Clearing the network cache makes later lookups rebuild with the new settlement. The
        // planner cache is kept here, unlike when a generated town is removed below.
        RoadNetwork.clearCache();
        return dump(source, "settlement: declared "
                + (name == null || name.isBlank()
                        ? "at " + at.getX() + ", " + at.getZ()
                        : "\"" + name.trim() + "\" at " + at.getX() + ", " + at.getZ()) + "."
                + " Roads to it appear in chunks generated from now on"
                + " — already-generated ground cannot grow one.");
    }

    private static int settlementRemove(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // Declared settlements are tried first, within the pick radius; removed holds the x and z
        // of the one that was taken.
        long[] removed = Gen2ManualGraph.get(world)
                .removeSettlementNear(at.getX(), at.getZ(), manualPickRadius());
        if (removed != null) {
            RoadNetwork.clearCache();
            return dump(source, "settlement: removed the one at "
                    + removed[0] + ", " + removed[1]
                    + " (and its connections). Roads already drawn to it stay in the ground.");
        }
        // Not a declared one — suppress the nearest generated town instead.
        SettlementGraph.Node node = Gen2Waypoints.nearestNode(world, at.getX(), at.getZ());
        // The nearest generated node must lie within the pick radius, compared as long squares.
        // With a radius of 150, a node 160 blocks away gives 25600 > 22500 and is refused.
        if (node == null || node.distSqTo(
                new SettlementGraph.Node(at.getX(), at.getZ()))
                > (long) manualPickRadius() * manualPickRadius()) {
            return dump(source, "settlement: nothing declared or generated within "
                    + manualPickRadius() + " blocks");
        }
        // Suppression is keyed by the node's town coordinates, not by its own x and z. A town that
        // is already suppressed is reported instead of being suppressed twice.
        if (!Gen2ManualGraph.get(world).suppress(node.townX(), node.townZ())) {
            return dump(source, "settlement: the generated town at "
                    + node.townX() + ", " + node.townZ()
                    + " was already removed — /routes settlement restore there puts it back as it was");
        }
        // Both caches are cleared here, unlike for a declared settlement, so neither the network
        // nor a cached plan still holds the town.
        RoadNetwork.clearCache();
        RoutePlanner.clearCache(); // every road that served that town is gone
        return dump(source, "settlement: removed the GENERATED town at "
                + node.townX() + ", " + node.townZ()
                + ", and every road that served it. Ground already generated is unchanged — this only affects chunks built from now on."
                + " Add-on slot claims along those roads are KEPT on purpose: that"
                + " ledger is what stops an add-on placing twice, and the town can be restored.");
    }

    private static int settlementRestore(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        Gen2ManualGraph graph = Gen2ManualGraph.get(world);
        int radius = manualPickRadius();
        long bestSq = Long.MAX_VALUE;
        long best = 0L;
        boolean found = false;
        // Scans every suppressed town for the one nearest the player, with no radius limit, so the
        // refusal can say where that nearest one is.
        for (long packed : graph.suppressed()) {
            long dx = Gen2ManualGraph.unpackX(packed) - (long) at.getX();
            long dz = Gen2ManualGraph.unpackZ(packed) - (long) at.getZ();
            long sq = dx * dx + dz * dz;
            // found records whether any entry was seen at all, which best on its own cannot show.
            if (sq < bestSq) { bestSq = sq; best = packed; found = true; }
        }
        if (!found) {
            return dump(source, "settlement: no town has been removed in this"
                    + " world, so there is nothing to restore");
        }
        int bx = Gen2ManualGraph.unpackX(best);
        int bz = Gen2ManualGraph.unpackZ(best);
        // The radius check compares long squares, as settlementRemove does.
        if (bestSq > (long) radius * radius) {
            return dump(source, "settlement: no removed town within " + radius
                    + " blocks — the nearest one is at " + bx + ", " + bz + ", "
                    + Math.round(Math.sqrt(bestSq)) + "m away");
        }
        // If unsuppress fails even though the town was listed among the suppressed ones, the
        // message reports it as not removed.
        if (!graph.unsuppress(bx, bz)) {
            return dump(source, "settlement: the town at " + bx + ", " + bz
                    + " was not removed to begin with");
        }
        RoadNetwork.clearCache();
        RoutePlanner.clearCache(); // its roads come back too
        return dump(source, "settlement: restored the generated town at "
                + bx + ", " + bz + " (" + Math.round(Math.sqrt(bestSq)) + "m away),"
                + " with its seeded name and the roads that served it."
                + " Ground already generated is unchanged — this only affects chunks built from now on.");
    }

    private static int settlementList(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        Gen2ManualGraph manual = Gen2ManualGraph.get(world);
        // A manual graph with nothing in it gives the single "none declared" line instead of a
        // listing.
        if (manual.isEmpty()) {
            return dump(source, "settlement: none declared in this world");
        }
        List<String> lines = new ArrayList<>();
        lines.add("settlement: " + manual.settlements().size() + " declared, "
                + manual.connections().size() + " connection(s)");
        for (long packed : manual.settlements()) {
            int x = Gen2ManualGraph.unpackX(packed);
            int z = Gen2ManualGraph.unpackZ(packed);
            // Names are looked up by coordinates; an unnamed settlement prints with no quoted
            // name.
            String name = Gen2ManualGraph.nameAt(x, z);
            lines.add(String.format("  %d, %d  %s(%d blocks away)", x, z,
                    name == null ? "" : "\"" + name + "\" ",
                    Math.round(Math.hypot(x - (double) at.getX(), z - (double) at.getZ()))));
        }
        for (long[] pair : manual.connections()) {
            lines.add(String.format("  link %d,%d <-> %d,%d",
                    Gen2ManualGraph.unpackX(pair[0]), Gen2ManualGraph.unpackZ(pair[0]),
                    Gen2ManualGraph.unpackX(pair[1]), Gen2ManualGraph.unpackZ(pair[1])));
        }
        // Each line goes through dump separately, so each one arrives as its own grey message.
        for (String line : lines) dump(source, line);
        return 1;
    }

    private static int settlementConnect(CommandSourceStack source, int x, int z) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        Gen2ManualGraph manual = Gen2ManualGraph.get(world);
        // Both ends snap to the nearest declared settlement within the pick radius: the player's
        // end around their column, the other around the typed x and z. The typed coordinates
        // therefore need not be exact.
        Long here = manual.nearest(at.getX(), at.getZ(), manualPickRadius());
        Long there = manual.nearest(x, z, manualPickRadius());
        if (here == null) {
            return dump(source, "settlement: no declared settlement within "
                    + manualPickRadius() + " blocks of you — stand at one, or declare it first");
        }
        if (there == null) {
            return dump(source, "settlement: no declared settlement within "
                    + manualPickRadius() + " blocks of " + x + ", " + z);
        }
        // connect refuses a pair that is already linked, and a pair whose ends snapped to the same
        // settlement.
        if (!manual.connect(here, there)) {
            return dump(source, "settlement: those two are already connected (or are the same one)");
        }
        // Only the network cache is cleared; the new link takes effect in chunks generated after
        // this.
        RoadNetwork.clearCache();
        return dump(source, "settlement: connected "
                + Gen2ManualGraph.unpackX(here) + "," + Gen2ManualGraph.unpackZ(here) + " <-> "
                + Gen2ManualGraph.unpackX(there) + "," + Gen2ManualGraph.unpackZ(there)
                + ". Takes effect in chunks generated from now on.");
    }

    private static int settlementDisconnect(CommandSourceStack source, int x, int z) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        Gen2ManualGraph manual = Gen2ManualGraph.get(world);
        Long here = manual.nearest(at.getX(), at.getZ(), manualPickRadius());
        Long there = manual.nearest(x, z, manualPickRadius());
        // A declared link is tried first. If either end is missing or the two are not linked, the
        // code falls through to withdrawing a generated road.
        if (here != null && there != null && manual.disconnect(here, there)) {
            RoadNetwork.clearCache();
            return dump(source, "settlement: disconnected "
                    + Gen2ManualGraph.unpackX(here) + "," + Gen2ManualGraph.unpackZ(here)
                    + " <-> " + Gen2ManualGraph.unpackX(there) + "," + Gen2ManualGraph.unpackZ(there)
                    + ". Takes effect in chunks generated from now on.");
        }
        // Not a declared link — withdraw the generated road between the two
        // nearest towns instead.
        SettlementGraph.Node nodeA = Gen2Waypoints.nearestNode(world, at.getX(), at.getZ());
        SettlementGraph.Node nodeB = Gen2Waypoints.nearestNode(world, x, z);
        // Only the player's end is checked against the pick radius; the far node is whichever node
        // lies nearest the typed point, at any distance.
        if (nodeA != null && nodeA.distSqTo(
                new SettlementGraph.Node(at.getX(), at.getZ()))
                <= (long) manualPickRadius() * manualPickRadius()) {
            if (nodeB == null) {
                return dump(source, "settlement: no town, declared or generated,"
                        + " near " + x + ", " + z);
            }
            // Both ends resolving to one node means the typed point is nearest to the player's own
            // town.
            if (nodeA.x() == nodeB.x() && nodeA.z() == nodeB.z()) {
                return dump(source, "settlement: those are the same town — stand at"
                        + " ONE end and name the OTHER");
            }
            // The key is the network edge's, so the same key is found again by reconnect and by
            // removeHere.
            Long key = corridorKey(world, nodeA, nodeB);
            if (key == null) {
                return dump(source, "settlement: stand at one town of the road and name the other");
            }
            // suppressEdge returns false for a key that is already withdrawn, so a repeat is
            // reported rather than stacked.
            if (!manual.suppressEdge(key)) {
                return dump(source, "settlement: the road between "
                        + nodeA.townX() + "," + nodeA.townZ() + " and "
                        + nodeB.townX() + "," + nodeB.townZ() + " was already withdrawn");
            }
            RoadNetwork.clearCache();
            RoutePlanner.clearCache(); // its polyline is gone
            return dump(source, "settlement: withdrew the generated road between "
                    + nodeA.townX() + "," + nodeA.townZ() + " and "
                    + nodeB.townX() + "," + nodeB.townZ()
                    + ". Both towns keep their other roads. Road already drawn stays in the"
                    + " ground — chunks are generated once — so this only affects chunks"
                    + " built from now on.");
        }
        // Reached when the player's own end has no node within the pick radius.
        return dump(source, "settlement: no town, declared or generated, within "
                + manualPickRadius() + " blocks of you — stand at one end of the road"
                + " you want to withdraw");
    }

    private static int settlementReconnect(CommandSourceStack source, boolean hasCoordinates,
            int x, int z) {
        ServerLevel world = source.getLevel();
        Gen2ManualGraph manual = Gen2ManualGraph.get(world);
        long key;
        // Without coordinates, the road restored is the last suppressed edge the manual graph
        // reports.
        if (!hasCoordinates) {
            Long last = manual.lastSuppressedEdge();
            if (last == null) {
                return dump(source, "settlement: no road has been withdrawn in this world");
            }
            key = last;
        } else {
            BlockPos at = BlockPos.containing(source.getPosition());
            SettlementGraph.Node nodeA = Gen2Waypoints.nearestNode(world, at.getX(), at.getZ());
            SettlementGraph.Node nodeB = Gen2Waypoints.nearestNode(world, x, z);
            // Unlike disconnect, a missing or distant node at the player's end and a missing far
            // node share one message here.
            if (nodeA == null || nodeA.distSqTo(
                    new SettlementGraph.Node(at.getX(), at.getZ()))
                    > (long) manualPickRadius() * manualPickRadius() || nodeB == null) {
                return dump(source, "settlement: stand at one town of the road and name the other");
            }
            Long found = corridorKey(world, nodeA, nodeB);
            if (found == null) {
                return dump(source, "settlement: stand at one town of the road and name the other");
            }
            key = found;
        }
        // unsuppressEdge returning false means the key found is not currently withdrawn, which
        // includes a road that was never removed.
        if (!manual.unsuppressEdge(key)) {
            return dump(source, "settlement: that road was not withdrawn");
        }
        RoadNetwork.clearCache();
        RoutePlanner.clearCache(); // back in, with its polyline
        return dump(source, "settlement: restored the withdrawn road."
                + " Chunks generated from now on draw it again; ground generated"
                + " while it was withdrawn stays as it is.");
    }

    /**
     * The key of the edge at {@code from} whose corridor ends at {@code to}, past any forks,
     * whether it is drawn or withdrawn; null when no road joins them. A withdrawn edge is out of
     * the network, so its far end is looked for among the nodes of the roads left at either town.
     */
    private static Long corridorKey(ServerLevel world, SettlementGraph.Node from, SettlementGraph.Node to) {
        // Gathers the edges touching the chunks of both towns; an edge that touches both appears
        // twice and is simply checked twice.
        List<SettlementGraph.Edge> near = new ArrayList<>(
                RoadNetwork.edgesTouching(world, from.x() >> 4, from.z() >> 4));
        near.addAll(RoadNetwork.edgesTouching(world, to.x() >> 4, to.z() >> 4));
        for (SettlementGraph.Edge edge : near) {
            // Both ends of each edge are tried as the far end, so the edge's orientation does not
            // matter.
            for (SettlementGraph.Node far : List.of(edge.a(), edge.b())) {
                // The key is built from the from-node's own x and z and the candidate far node, so
                // a withdrawn edge that is no longer in the network can still be recognised by its
                // key.
                long key = SettlementGraph.edgeKey(from.x(), from.z(), far.x(), far.z());
                // A candidate qualifies when its key is this live edge's key or a suppressed one,
                // and following the corridor from the from-node through that far node ends at the
                // to-node. The first match is returned.
                if ((edge.key() == key || Gen2ManualGraph.isEdgeSuppressed(key))
                        && to.equals(RoadNetwork.destination(world, from, far))) return key;
            }
        }
        return null;
    }

    /** Remove whatever the player is standing on: the town when the chunk is
     *  painted as a city, else the one road drawn through this chunk. Where
     *  several roads run through it, they are listed instead. */
    private static int removeHere(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        int cx = at.getX() >> 4;
        int cz = at.getZ() >> 4;
        // The painted kind comes from the map state. A city chunk is handed to settlementRemove,
        // which covers both declared and generated towns near the player.
        Byte painted = Gen2MapState.get(world).chunks().get(ChunkPos.asLong(cx, cz));
        if (painted != null && painted.byteValue() == Gen2Map.KIND_CITY) {
            return settlementRemove(source);
        }
        // Only cached edges are used. null means they are not cached yet, so warming starts and
        // the player is asked to try again instead of waiting.
        List<SettlementGraph.Edge> near = RoadNetwork.cachedEdgesTouching(world, cx, cz);
        if (near == null) {
            RoadNetwork.warmSupercell(world, cx, cz);
            return dump(source, "remove: this ground is still being surveyed"
                    + " — try again in a moment");
        }
        int reach = Gen2RoadFeature.drawnReach();
        List<SettlementGraph.Edge> drew = new ArrayList<>();
        boolean cold = false;
        for (SettlementGraph.Edge edge : near) {
            RoutePlanner.Plan plan = RoutePlanner.cachedPlan(world, edge);
            // A plan that is not cached is warmed and skipped, and cold records this, so an empty
            // result says "still being planned" rather than "nothing here".
            if (plan == null) { RoutePlanner.warm(world, edge); cold = true; continue; }
            if (!plan.failed() && drawsChunk(plan.cells(), cx, cz, reach)) drew.add(edge);
        }
        if (drew.isEmpty()) {
            return dump(source, cold
                    ? "remove: the roads around here are still being planned — try again in a moment"
                    : "remove: nothing here to remove — stand on a road or in a town");
        }
        // With more than one road through the chunk nothing is removed. Each road is listed and
        // the command returns 0, so the player can move to a spot where only one runs.
        if (drew.size() > 1) {
            dump(source, "remove: " + drew.size() + " roads run through this chunk"
                    + " — walk to where only one does. They are:");
            for (SettlementGraph.Edge edge : drew) {
                dump(source, "  " + edgeLabel(world, edge));
            }
            return 0;
        }
        SettlementGraph.Edge edge = drew.get(0);
        String label = edgeLabel(world, edge);
        // A declared road is the graph's to delete; a generated one is only
        // withheld, and only from chunks that have not yet generated.
        Gen2ManualGraph manual = Gen2ManualGraph.get(world);
        // A road counts as declared when both of its ends snap to declared settlements and the
        // manual graph can disconnect them. Otherwise it is treated as generated and withheld by
        // its edge key.
        Long a = manual.nearest(edge.a().townX(), edge.a().townZ(), manualPickRadius());
        Long b = manual.nearest(edge.b().townX(), edge.b().townZ(), manualPickRadius());
        if (a != null && b != null && manual.disconnect(a, b)) {
            RoadNetwork.clearCache();
            return dump(source, "remove: deleted the declared road " + label
                    + ". Road already drawn stays in the ground; chunks generated from now"
                    + " on get none. /routes settlement connect puts it back.");
        }
        // A key that is already withdrawn is reported rather than withdrawn twice.
        if (!manual.suppressEdge(edge.key())) {
            return dump(source, "remove: " + label + " was already withdrawn");
        }
        // A withdrawn generated road clears both caches, whereas a deleted declared road clears
        // only the network cache.
        RoadNetwork.clearCache();
        RoutePlanner.clearCache();
        return dump(source, "remove: withdrew " + label
                + ". Road already drawn stays in the ground — chunks are generated once"
                + " — so only chunks generated from now on lose it."
                + " Undo with /routes settlement reconnect.");
    }

    /** True when the planned polyline has a cell inside the chunk widened by
     *  the reach the drawer lays around each of its cells. */
    private static boolean drawsChunk(long[] cells, int cx, int cz, int reach) {
        // The bounds are the chunk's inclusive block coordinates, widened by reach on every side:
        // chunk 2 with reach 3 spans x 29 to 50. The method returns at the first cell inside these
        // bounds.
        int minX = (cx << 4) - reach;
        int maxX = (cx << 4) + 15 + reach;
        int minZ = (cz << 4) - reach;
        int maxZ = (cz << 4) + 15 + reach;
        for (long cell : cells) {
            int x = RoutePlanner.unpackX(cell);
            int z = RoutePlanner.unpackZ(cell);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) return true;
        }
        return false;
    }

    private static String edgeLabel(ServerLevel world, SettlementGraph.Edge edge) {
        // The route name is used only when the map state holds a visited entry for this edge's
        // key; that entry's third slot goes to the name table, and otherwise the label reads "The
        // road".
        long[] visited = Gen2MapState.get(world).visitedRoutes().get(edge.key());
        String name = visited != null
                ? Gen2Names.route((int) visited[2]) : "The road";
        return name + ": " + endLabel(world, edge.a()) + " ↔ " + endLabel(world, edge.b());
    }

    private static String endLabel(ServerLevel world, SettlementGraph.Node node) {
        // The town name comes from the world seed and the town coordinates; a fork node is
        // labelled as a fork off its town.
        String town = Gen2Names.of(world.getSeed(), node.townX(), node.townZ());
        return node.isFork() ? "a fork off " + town : town;
    }

    /** Scan-only preview of the road EDGES: enumerate the towns in the radius,
     *  build the graph with its census, plan every edge in the background and
     *  report the census and the corridors two roads share. */
    private static int gen2Edges(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        source.sendSuccess(() -> Component.literal(
                "[Routes] edges: surveying and planning in background…"), false);
        RouteWorkers.runAsync(RouteWorkers.Role.IDLE, () -> {
            final long t0 = System.nanoTime();
            List<SettlementScanner.Settlement> towns = SettlementScanner.enumerate(
                    world, at.getX() >> 4, at.getZ() >> 4, radiusChunks);
            // A fresh census is passed into buildMutual, and the lines below read their counts
            // from it once the build is done.
            SettlementGraph.Census census = new SettlementGraph.Census();
            List<SettlementGraph.Edge> edges = SettlementGraph.buildMutual(towns,
                    Math.max(1, Routes.cfg().max_route_connections),
                    RoadNetwork.edgeMax(), census);
            Gen2Progress.announceTotal(edges.size());
            // Plans are kept in the same order as edges, since both lists go to the corridor audit
            // together.
            List<RoutePlanner.Plan> plans = new ArrayList<>(edges.size());
            for (SettlementGraph.Edge edge : edges) {
                plans.add(RoutePlanner.plan(world, edge));
            }
            // The audit gets the edges, their plans and 5. Its report supplies the planned count,
            // road blocks, shared corridors and the worst overlaps listed below.
            com.callaria.gen2.Gen2Corridors.Report report =
                    com.callaria.gen2.Gen2Corridors.audit(edges, plans, 5);
            long wallMs = (System.nanoTime() - t0) / 1_000_000L;
            List<String> lines = new ArrayList<>();
            lines.add(String.format(
                    "edges: %d towns -> %d edges in %d ms | %d planned, %d failed | %.1f km of road",
                    census.nodes(), edges.size(), wallMs,
                    report.planned(), edges.size() - report.planned(),
                    report.roadBlocks() / 1000.0));
            lines.add(String.format(
                    "  network rules revision %d (this build generates %d; a world keeps the rules it was made with)",
                    Gen2Progress.networkRevision(), SettlementGraph.NETWORK_REVISION));
            lines.add(String.format(
                    "  census: mutual=%d (cap %d/town) neighbourhood=%d loop=%d isolated=%d -> %d | forks folded %d into %d",
                    census.count(SettlementGraph.Origin.MUTUAL),
                    Math.max(1, Routes.cfg().max_route_connections),
                    census.count(SettlementGraph.Origin.NEIGHBOURHOOD),
                    census.count(SettlementGraph.Origin.LOOP),
                    census.count(SettlementGraph.Origin.ISOLATED),
                    census.beforeForks(), census.foldedIn(), census.foldedOut()));
            lines.add(String.format(
                    "  angle filter: %d candidate(s) rejected for running within %.0f deg of a road already leaving that town (revision 2+ only; this world is %d)",
                    census.rejectedByAngle(),
                    SettlementGraph.MIN_ANGLE_DEG,
                    Gen2Progress.networkRevision()));
            lines.add(String.format(
                    "  corridors: %d pair(s) share one within %d blocks | %.1f km duplicated (%d%% of the network)",
                    report.pairs(), com.callaria.gen2.Gen2Corridors.SEPARATION,
                    report.sharedBlocks() / 1000.0, report.duplicatedPercent()));
            for (com.callaria.gen2.Gen2Corridors.Overlap worst : report.worst()) {
                // A pair that shares a town were forks of one settlement that
                // forkTrunks did not fold.
                boolean sharesTown = sharesTown(worst.a(), worst.b());
                lines.add(String.format(
                        "    %d blocks together %s | [%d,%d]-[%d,%d] vs [%d,%d]-[%d,%d]",
                        worst.blocks(),
                        sharesTown ? "SHARED TOWN (forkTrunks missed it)"
                                : "no town in common",
                        worst.a().a().x(), worst.a().a().z(),
                        worst.a().b().x(), worst.a().b().z(),
                        worst.b().a().x(), worst.b().a().z(),
                        worst.b().b().x(), worst.b().b().z()));
            }
            for (String line : lines) Routes.LOGGER.info("[Routes] {}", line);
            // Lines are logged from the worker but sent to the source on the server thread, all in
            // one executor task, so they arrive in order.
            world.getServer().execute(() -> {
                for (String line : lines) source.sendSuccess(
                        () -> Component.literal("[Routes] " + line), false);
            });
        });
        return 1;
    }

    /**
     * The most candidates confirmed in one run. Confirmation runs on the server thread, so this
     * number limits how long that thread is held.
     */
    private static final int SETTLEMENT_SAMPLE = 48;

    /** Enumerates settlement candidates in the background, then confirms an
     *  evenly strided sample of them in the world on the server thread and
     *  reports how many are phantoms, with the tier and cluster readings. */
    private static int gen2Settlements(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        source.sendSuccess(() -> Component.literal(
                "[Routes] settlements: enumerating, then confirming on the server thread — expect a hitch…"),
                false);
        RouteWorkers.runAsync(RouteWorkers.Role.IDLE, () -> {
            List<SettlementScanner.Settlement> candidates = SettlementScanner.enumerate(
                    world, at.getX() >> 4, at.getZ() >> 4, radiusChunks);
            // Cluster measurement runs on the worker over the full candidate list, before
            // sampling.
            List<String> clusterLines = clusterMeasurement(world, candidates);
            List<SettlementScanner.Settlement> sorted = new ArrayList<>(candidates);
            sorted.sort(Comparator.comparingLong(s -> s.distSqTo(at.getX(), at.getZ())));
            // The stride spreads the sample across the distance-sorted list: 200 candidates give
            // stride 4 and indices 0, 4, and so on until 48 are taken; 30 candidates give stride 1
            // and all 30 are sampled.
            int stride = Math.max(1, sorted.size() / SETTLEMENT_SAMPLE);
            List<SettlementScanner.Settlement> sample = new ArrayList<>();
            for (int i = 0; i < sorted.size() && sample.size() < SETTLEMENT_SAMPLE; i += stride) {
                sample.add(sorted.get(i));
            }
            // Confirmation is scheduled back on the server thread, which is why the opening
            // message warns of a hitch.
            world.getServer().execute(() -> {
                long t0 = System.nanoTime();
                int real = 0;
                Map<String, Integer> byId = new LinkedHashMap<>();
                List<String> phantoms = new ArrayList<>();
                for (SettlementScanner.Settlement candidate : sample) {
                    // A null structure means the candidate could not be confirmed in the world, so
                    // it counts as a phantom; only the first five phantom positions are kept for
                    // the message.
                    Holder<Structure> structure = SettlementScanner.confirmInWorld(world, candidate, 2);
                    if (structure == null) {
                        if (phantoms.size() < 5) phantoms.add(candidate.blockX() + "," + candidate.blockZ());
                        continue;
                    }
                    real++;
                    // Confirmed structures are tallied by registry id in the order first seen,
                    // which the linked map preserves; a holder with no key counts as "?".
                    String id = structure.unwrapKey().map(k -> k.location().toString()).orElse("?");
                    byId.merge(id, 1, Integer::sum);
                }
                long wallMs = (System.nanoTime() - t0) / 1_000_000L;
                int phantomCount = sample.size() - real;
                // For example, 12 phantoms in a sample of 48 is 25%. An empty sample reports 0
                // instead of dividing by zero.
                int percent = sample.isEmpty() ? 0 : Math.round(phantomCount * 100.0f / sample.size());
                List<String> lines = new ArrayList<>();
                lines.add(String.format(
                        "settlements: %d candidate(s) within %d chunks | sampled %d in %d ms",
                        candidates.size(), radiusChunks, sample.size(), wallMs));
                lines.add(String.format("  confirmed %d, PHANTOM %d (%d%% of the sample)",
                        real, phantomCount, percent));
                if (!byId.isEmpty()) {
                    StringBuilder ids = new StringBuilder("  built:");
                    for (Map.Entry<String, Integer> e : byId.entrySet()) {
                        ids.append(' ').append(e.getKey()).append('x').append(e.getValue());
                    }
                    lines.add(ids.toString());
                }
                if (!phantoms.isEmpty()) lines.add("  phantoms at: " + String.join(" | ", phantoms));
                lines.add(tierLine(candidates));
                lines.addAll(clusterLines);
                for (String line : lines) {
                    Routes.LOGGER.info("[Routes] {}", line);
                    source.sendSuccess(() -> Component.literal("[Routes] " + line), false);
                }
            });
        });
        return 1;
    }

    /** One line counting the candidates per settlement tier. */
    private static String tierLine(List<SettlementScanner.Settlement> candidates) {
        // Counts are indexed by tier ordinal but printed as village, town and city from slots 0, 1
        // and 2, so the tier enum must keep that order. A candidate whose size gives no tier
        // counts as unknown.
        int[] counts = new int[SettlementGraph.Tier.values().length];
        int unknown = 0;
        for (SettlementScanner.Settlement candidate : candidates) {
            SettlementGraph.Tier tier = SettlementGraph.tierOf(candidate.size());
            if (tier == null) { unknown++; continue; }
            counts[tier.ordinal()]++;
        }
        RoutesConfig cfg = Routes.cfg();
        int revision = Gen2Progress.networkRevision();
        // The tail says tiers are off, that road counts follow the tier when the world's network
        // revision is at least the current one, or otherwise which older revision the world is on.
        return String.format(
                "  tiers: %d village, %d town, %d city, %d unknown size | town >= %d blocks, city >= %d | %s",
                counts[0], counts[1], counts[2], unknown,
                cfg.settlement_tier_town_span, cfg.settlement_tier_city_span,
                !cfg.settlement_tiers ? "tiers are OFF"
                        : revision >= SettlementGraph.NETWORK_REVISION ? "road counts follow the tier"
                        : "this world is revision " + revision + ": tiers apply from 3, it rolls flat");
    }

    /**
     * Probe radii, in blocks, for the pair counts and the collapse test.
     */
    private static final int[] CLUSTER_PROBE_RADII = {64, 96, 128, 160};
    /**
     * Above this many candidates the pair sweep is skipped, because it is quadratic: 3000
     * candidates already make about 4.5 million pairs.
     */
    private static final int CLUSTER_MEASURE_CAP = 3000;
    /**
     * Pick radius in blocks for delcity and rename; their messages hard-code the same 160.
     */
    private static final double CITY_PICK_RADIUS = 160.0;

    /** How close the candidates sit to one another, measured against the live
     *  cluster radius, each settlement set's grid floor and a few probe radii. */
    private static List<String> clusterMeasurement(ServerLevel world,
            List<SettlementScanner.Settlement> candidates) {
        List<String> lines = new ArrayList<>();
        int live = SettlementGraph.clusterRadius();
        lines.add(String.format("  cluster radius: %d m (network revision %d, legacy radius %d)",
                live, Gen2Progress.networkRevision(), SettlementGraph.CLUSTER_RADIUS));
        int floor = Integer.MAX_VALUE;
        StringBuilder grid = new StringBuilder("  grid:");
        // The floor is the smallest minimum gap over all grid-spread settlement sets, converted
        // from chunks to blocks by multiplying by 16.
        for (SettlementScanner.SetGrid set : SettlementScanner.settlementGrids(world)) {
            int gap = set.minGapChunks() * 16;
            floor = Math.min(floor, gap);
            grid.append(String.format(" %s %d/%d->%dm |", String.valueOf(set.setId()),
                    set.spacing(), set.separation(), gap));
        }
        lines.add(grid.toString());
        // If no set exists, the floor stays at MAX_VALUE and the measurement stops here.
        if (floor == Integer.MAX_VALUE) {
            lines.add("  no random-spread settlement set in this world — nothing to measure");
            return lines;
        }
        // When the floor exceeds the live radius, two settlements of one set always sit farther
        // apart than the clustering radius. For example, a set with a minimum gap of 8 chunks has
        // a 128 m floor, which is above a 96 m radius.
        lines.add(floor > live
                ? String.format("  tightest grid floor %dm > radius %dm: two settlements of ONE set can never merge",
                        floor, live)
                : String.format("  WARNING tightest grid floor %dm <= radius %dm: two settlements of one set CAN merge — lower CLUSTER_RADIUS_R2",
                        floor, live));
        int n = candidates.size();
        if (n < 2) {
            lines.add("  fewer than two candidates in range — no pairs to measure");
            return lines;
        }
        if (n > CLUSTER_MEASURE_CAP) {
            lines.add(String.format("  %d candidates: pair sweep skipped over %d, use a smaller radius",
                    n, CLUSTER_MEASURE_CAP));
            return lines;
        }
        long[] nearestSq = new long[n];
        Arrays.fill(nearestSq, Long.MAX_VALUE);
        int[] pairs = new int[CLUSTER_PROBE_RADII.length];
        int[] sameSet = new int[CLUSTER_PROBE_RADII.length];
        // Each pair is visited once, with j > i, and updates the nearest squared distance at both
        // ends. It is then counted under every probe radius it falls within, and counted again as
        // same-set when both share a set id.
        for (int i = 0; i < n; i++) {
            SettlementScanner.Settlement a = candidates.get(i);
            for (int j = i + 1; j < n; j++) {
                SettlementScanner.Settlement b = candidates.get(j);
                long dsq = a.distSqTo(b.blockX(), b.blockZ());
                nearestSq[i] = Math.min(nearestSq[i], dsq);
                nearestSq[j] = Math.min(nearestSq[j], dsq);
                for (int r = 0; r < CLUSTER_PROBE_RADII.length; r++) {
                    // Each limit is squared in long to compare with squared distances without
                    // taking roots.
                    long limit = (long) CLUSTER_PROBE_RADII[r] * CLUSTER_PROBE_RADII[r];
                    if (dsq <= limit) {
                        pairs[r]++;
                        if (Objects.equals(a.setId(), b.setId())) sameSet[r]++;
                    }
                }
            }
        }
        long[] nearest = new long[n];
        // The sorted nearest distances give percentiles by index: with 40 candidates, p05 is
        // element 2, p25 element 10 and p50 element 20.
        for (int i = 0; i < n; i++) nearest[i] = Math.round(Math.sqrt(nearestSq[i]));
        Arrays.sort(nearest);
        lines.add(String.format("  nearest neighbour over %d candidate(s): min %dm | p05 %dm | p25 %dm | p50 %dm",
                n, nearest[0], nearest[n * 5 / 100], nearest[n / 4], nearest[n / 2]));
        StringBuilder collapse = new StringBuilder("  collapse:");
        for (int r = 0; r < CLUSTER_PROBE_RADII.length; r++) {
            int radius = CLUSTER_PROBE_RADII[r];
            // Each probe radius reruns the clustering over all candidates to show how many nodes
            // it would leave.
            int nodes = SettlementGraph.clusterNodes(candidates, radius).size();
            collapse.append(String.format(" r=%d -> %d node(s), %d pair(s) under (same-set %d) |",
                    radius, nodes, pairs[r], sameSet[r]));
        }
        lines.add(collapse.toString());
        return lines;
    }

    /** Logs and sends the road feature's explanation of the step at the
     *  player's column. */
    private static int gen2Step(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // Each explanation line is both logged and sent, as one message per line.
        for (String line : Gen2RoadFeature.explainStep(world, at.getX(), at.getZ())) {
            Routes.LOGGER.info("[Routes] {}", line);
            source.sendSuccess(() -> Component.literal("[Routes] " + line), false);
        }
        return 1;
    }

    /**
     * Compares the four pairs of ends by their town coordinates, so two fork nodes of the same
     * town count as sharing it even when their own positions differ.
     */
    private static boolean sharesTown(SettlementGraph.Edge a, SettlementGraph.Edge b) {
        return town(a.a()).equals(town(b.a())) || town(a.a()).equals(town(b.b()))
                || town(a.b()).equals(town(b.a())) || town(a.b()).equals(town(b.b()));
    }

    /**
     * Builds a comparison key from town coordinates; the colon keeps 1 and 23 apart from 12 and 3.
     */
    private static String town(SettlementGraph.Node n) {
        return n.townX() + ":" + n.townZ();
    }

    /** Draws the road slices of every edge touching each loaded chunk in the
     *  radius and reports the painted chunks to the map. */
    private static int gen2Paint(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        int centerX = at.getX() >> 4;
        int centerZ = at.getZ() >> 4;
        long t0 = System.nanoTime();
        int paintedChunks = 0, edgesSeen = 0;
        for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                int cx = centerX + dx, cz = centerZ + dz;
                // Only chunks the chunk source already holds are drawn into; any others are
                // skipped, not generated.
                if (!world.getChunkSource().hasChunk(cx, cz)) continue;
                boolean painted = false;
                List<SettlementGraph.Edge> edges = RoadNetwork.edgesTouching(world, cx, cz);
                // edgesSeen keeps the largest number of edges on any single chunk, not a running
                // total.
                edgesSeen = Math.max(edgesSeen, edges.size());
                for (SettlementGraph.Edge edge : edges) {
                    RoutePlanner.Plan plan = RoutePlanner.plan(world, edge);
                    if (plan.failed()) continue;
                    // drawSlice returns a negative value when it drew nothing in this chunk; any
                    // other value is the kind it drew, which is reported to the map.
                    int kind = Gen2RoadFeature.drawSlice(world, plan, cx, cz);
                    if (kind >= 0) {
                        painted = true;
                        Gen2Map.report(cx, cz, kind); // manual runs feed the map
                    }
                }
                if (painted) paintedChunks++;
            }
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        String result = String.format(
                "gen2paint: %d chunk(s) painted (max %d edge(s) touching one chunk) in %d ms, r=%d",
                paintedChunks, edgesSeen, ms, radiusChunks);
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        // Returns 0 when no chunk was painted.
        return paintedChunks > 0 ? 1 : 0;
    }

    /** Marks every loaded chunk in the radius that the area layer places
     *  inside an enclosed area: one SPONGE on the surface at the chunk's
     *  centre. */
    private static int gen2Areas(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        int centerX = at.getX() >> 4;
        int centerZ = at.getZ() >> 4;
        // The area layer is built from the drawn chunks and a snapshot of authored kinds, so it
        // reflects the overrides as they stood at this call.
        com.callaria.gen2.Gen2Areas areas = new com.callaria.gen2.Gen2Areas(
                Gen2MapState.get(world).chunks(),
                Gen2ZoneOverrides.snapshot().kinds());
        int marked = 0;
        for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                int cx = centerX + dx, cz = centerZ + dz;
                if (!world.getChunkSource().hasChunk(cx, cz)) continue;
                if (areas.regionOf(cx, cz) == com.callaria.gen2.Gen2Areas.WILD) continue;
                // Adding 8 to the chunk's minimum block picks its centre column.
                int x = (cx << 4) + 8, z = (cz << 4) + 8;
                int y = world.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                // Flag 3 updates neighbouring blocks and sends the change to clients; the sponge
                // goes at the column's motion-blocking height, on the surface.
                world.setBlock(new BlockPos(x, y, z),
                        net.minecraft.world.level.block.Blocks.SPONGE.defaultBlockState(), 3);
                marked++;
            }
        }
        String result = String.format(
                "gen2areas: %d enclosed-area chunk(s) marked with sponge, r=%d", marked, radiusChunks);
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return marked > 0 ? 1 : 0;
    }

    /**
     * Enumerates, clusters and builds the graph on a worker, then reports the component count,
     * each component after the first with one named node, and every node that no edge touches with
     * its nearest neighbour's distance. The result reaches the player from the server thread.
     */
    private static int gen2Verify(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // The seed is read before the worker starts, for the name lookups made there.
        long seed = world.getSeed();
        source.sendSuccess(() -> Component.literal("[Routes] gen2verify: auditing in background…"), false);
        RouteWorkers.runAsync(RouteWorkers.Role.IDLE, () -> {
            long t0 = System.nanoTime();
            List<SettlementScanner.Settlement> towns = SettlementScanner.enumerate(
                    world, at.getX() >> 4, at.getZ() >> 4, radiusChunks);
            List<SettlementGraph.Node> nodes = SettlementGraph.clusterNodes(towns);
            List<SettlementGraph.Edge> edges = SettlementGraph.buildMutual(towns,
                    Math.max(1, Routes.cfg().max_route_connections),
                    RoadNetwork.edgeMax());
            List<List<SettlementGraph.Node>> comps = SettlementGraph.components(nodes, edges);
            // Which nodes appear in at least one edge.
            java.util.Set<SettlementGraph.Node> connected = new java.util.HashSet<>();
            for (SettlementGraph.Edge e : edges) { connected.add(e.a()); connected.add(e.b()); }
            StringBuilder sb = new StringBuilder(String.format(
                    "gen2verify: %d settlement(s) -> %d node(s), %d edge(s), %d component(s), r=%d (%d ms)",
                    towns.size(), nodes.size(), edges.size(), comps.size(), radiusChunks,
                    (System.nanoTime() - t0) / 1_000_000L));
            // Component 0 is not listed; later ones print as 2, 3 and so on, so a single component
            // adds no extra lines.
            for (int ci = 1; ci < comps.size(); ci++) {
                List<SettlementGraph.Node> comp = comps.get(ci);
                SettlementGraph.Node any = comp.get(0);
                sb.append(String.format("\n  component %d (%d town(s)) around %s @ %d, %d",
                        ci + 1, comp.size(), Gen2Names.of(seed, any.x(), any.z()), any.x(), any.z()));
            }
            // Unconnected nodes + their nearest neighbor distance.
            for (SettlementGraph.Node n : nodes) {
                if (connected.contains(n)) continue;
                long best = Long.MAX_VALUE;
                // Each unconnected node is compared against every other node; a node with no
                // others keeps MAX_VALUE, which prints as -1.
                for (SettlementGraph.Node o : nodes) if (o != n) best = Math.min(best, n.distSqTo(o));
                sb.append(String.format("\n  UNCONNECTED: %s @ %d, %d (nearest neighbour %d m away)",
                        Gen2Names.of(seed, n.x(), n.z()), n.x(), n.z(),
                        best == Long.MAX_VALUE ? -1 : Math.round(Math.sqrt(best))));
            }
            String result = sb.toString();
            Routes.LOGGER.info("[Routes] {}", result);
            world.getServer().execute(() -> source.sendSuccess(
                    () -> Component.literal("[Routes] " + result), false));
        });
        return 1;
    }

    /** A run of consecutive cells along one edge that need building. */
    private record GapRun(int startX, int startZ, int endX, int endZ, int length) {}

    /** A step of more than one block between neighbouring cells, with the
     *  sections on either side of it — so a junction between two sections can
     *  be told apart from a seam within one of them. */
    private record SectionStep(int x, int z, String from, String to, int drop) {
        /**
         * Sections are compared by string equality: a different name on each side makes the step a
         * junction.
         */
        boolean junction() { return !from.equals(to); }
    }

    /** Walk every planned cell of the edges touching the radius through
     *  {@link Gen2RoadFeature#auditCell} and report cells that need building,
     *  steps larger than one block, and chunks the road crosses with no paint
     *  recorded for them. */
    private static int gen2Gaps(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        int centerX = at.getX() >> 4;
        int centerZ = at.getZ() >> 4;
        long t0 = System.nanoTime();
        // A linked set drops an edge that touches several chunks while keeping the order edges
        // were first seen, so each edge is audited once.
        java.util.LinkedHashSet<SettlementGraph.Edge> edges = new java.util.LinkedHashSet<>();
        for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                int cx = centerX + dx, cz = centerZ + dz;
                if (!world.getChunkSource().hasChunk(cx, cz)) continue;
                edges.addAll(RoadNetwork.edgesTouching(world, cx, cz));
            }
        }
        // The map's chunks are fetched once; a crossed chunk missing from them counts as
        // unpainted.
        Map<Long, Byte> mapChunks = Gen2MapState.get(world).chunks();
        java.util.Set<Long> chunksCrossed = new java.util.HashSet<>();
        java.util.Set<Long> chunksUnpainted = new java.util.HashSet<>();
        int okCells = 0, waterCells = 0, buildCells = 0, ungenCells = 0;
        List<GapRun> runs = new ArrayList<>();
        List<SectionStep> steps = new ArrayList<>();
        for (SettlementGraph.Edge edge : edges) {
            RoutePlanner.Plan plan = RoutePlanner.plan(world, edge);
            if (plan.failed()) continue;
            long[] cells = plan.cells();
            int[] ys = plan.cellYs();
            byte[] sections = plan.sections();
            int runLen = 0, runStartX = 0, runStartZ = 0, runEndX = 0, runEndZ = 0;
            Gen2RoadFeature.Stand prev = null;
            int prevIndex = -1;
            for (int i = 0; i < cells.length; i++) {
                int x = RoutePlanner.unpackX(cells[i]);
                int z = RoutePlanner.unpackZ(cells[i]);
                boolean breakCell = false;
                int cx = x >> 4, cz = z >> 4;
                // Cells outside the square radius are skipped and break the chain of steps;
                // ungenerated cells do the same and are also counted.
                if (Math.abs(cx - centerX) > radiusChunks || Math.abs(cz - centerZ) > radiusChunks) {
                    prev = null;
                } else if (!world.getChunkSource().hasChunk(cx, cz)) {
                    ungenCells++;
                    prev = null;
                } else {
                    long cpos = ChunkPos.asLong(cx, cz);
                    chunksCrossed.add(cpos);
                    if (!mapChunks.containsKey(cpos)) chunksUnpainted.add(cpos);
                    switch (Gen2RoadFeature.auditCell(world, x, z, ys[i],
                            i < sections.length ? sections[i] : (byte) 0)) {
                        case OK -> okCells++;
                        case WATER -> waterCells++;
                        // Only BUILD cells extend a gap run; any other cell, including a skipped
                        // one, closes the current run.
                        case BUILD -> { buildCells++; breakCell = true; }
                        default -> { }
                    }
                    // Steps: two consecutive dry standing heights more than one block apart.
                    Gen2RoadFeature.Stand here = Gen2RoadFeature.stand(world, plan, i);
                    // A step is recorded only between consecutive plan cells that are both dry and
                    // both in a loaded chunk within range; standing heights of 64 and then 67 give
                    // a drop of 3.
                    if (prev != null && prevIndex == i - 1
                            && !prev.water() && !here.water()) {
                        int drop = Math.abs(here.y() - prev.y());
                        if (drop > 1) steps.add(new SectionStep(x, z, prev.section(), here.section(), drop));
                    }
                    prev = here;
                    prevIndex = i;
                }
                if (breakCell) {
                    if (runLen == 0) { runStartX = x; runStartZ = z; }
                    runEndX = x; runEndZ = z;
                    runLen++;
                } else if (runLen > 0) {
                    runs.add(new GapRun(runStartX, runStartZ, runEndX, runEndZ, runLen));
                    runLen = 0;
                }
            }
            // A run that reaches the edge's last cell is closed here.
            if (runLen > 0) runs.add(new GapRun(runStartX, runStartZ, runEndX, runEndZ, runLen));
        }
        // Runs sort longest first and steps largest first, and only the top eight of each are
        // printed.
        runs.sort((a, b) -> Integer.compare(b.length(), a.length()));
        steps.sort((a, b) -> Integer.compare(b.drop(), a.drop()));
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // Junction steps are counted separately; the header calls the remainder surface steps.
        long junctionSteps = steps.stream().filter(SectionStep::junction).count();
        StringBuilder sb = new StringBuilder(String.format(
                "gen2gaps r=%d: %d edge(s) audited | cells ok=%d water=%d build=%d ungenerated=%d"
                        + " | steps>1: %d (%d at a section junction, %d on the surface)"
                        + " | chunks crossed=%d unpainted=%d | %d ms",
                radiusChunks, edges.size(), okCells, waterCells, buildCells, ungenCells,
                steps.size(), junctionSteps, steps.size() - junctionSteps,
                chunksCrossed.size(), chunksUnpainted.size(), ms));
        if (buildCells == 0 && steps.isEmpty() && chunksUnpainted.isEmpty()) {
            sb.append("\n  no non-water breaks, no unwalkable steps and no missing paint here — clean.");
        }
        int stepsShown = Math.min(steps.size(), 8);
        for (int i = 0; i < stepsShown; i++) {
            SectionStep s = steps.get(i);
            sb.append(String.format("\n  %s step of %d block(s) at %d, %d",
                    s.junction() ? s.from() + "->" + s.to() : "within " + s.from(),
                    s.drop(), s.x(), s.z()));
        }
        if (steps.size() > stepsShown) {
            sb.append(String.format("\n  … and %d more step(s)", steps.size() - stepsShown));
        }
        int shown = Math.min(runs.size(), 8);
        for (int i = 0; i < shown; i++) {
            GapRun r = runs.get(i);
            sb.append(String.format("\n  BUILD gap: %d cell(s) from %d, %d to %d, %d",
                    r.length(), r.startX(), r.startZ(), r.endX(), r.endZ()));
        }
        if (runs.size() > shown) {
            sb.append(String.format("\n  … and %d more build gap(s)", runs.size() - shown));
        }
        if (!chunksUnpainted.isEmpty()) {
            // Only one unpainted chunk is shown, whichever the hash set yields first.
            long any = chunksUnpainted.iterator().next();
            ChunkPos cp = new ChunkPos(any);
            sb.append(String.format("\n  unpainted chunk e.g. [%d, %d] (block %d, %d)"
                    + " — cut trail in the overlay", cp.x, cp.z, cp.getMinBlockX(), cp.getMinBlockZ()));
        }
        String result = sb.toString();
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return 1;
    }

    /** Audit every planned bridge run on the edges touching the radius: deck
     *  columns decked, missing or foreign, cells drawn as something other than
     *  a bridge, and how each run's ends meet the road. */
    private static int gen2Bridge(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        int centerX = at.getX() >> 4;
        int centerZ = at.getZ() >> 4;
        long t0 = System.nanoTime();
        java.util.LinkedHashSet<SettlementGraph.Edge> edges = new java.util.LinkedHashSet<>();
        for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
            for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
                int cx = centerX + dx, cz = centerZ + dz;
                if (!world.getChunkSource().hasChunk(cx, cz)) continue;
                edges.addAll(RoadNetwork.edgesTouching(world, cx, cz));
            }
        }

        List<Gen2RoadFeature.BridgeRun> runs = new ArrayList<>();
        for (SettlementGraph.Edge edge : edges) {
            RoutePlanner.Plan plan = RoutePlanner.plan(world, edge);
            // A failed plan has no cells to audit and is skipped.
            if (plan.failed()) continue;
            runs.addAll(Gen2RoadFeature.auditBridge(world, plan, centerX, centerZ, radiusChunks));
        }

        int cellCount = 0, holedCells = 0, degradedCells = 0;
        int deckedCols = 0, missingCols = 0, foreignCols = 0, ungeneratedCols = 0;
        java.util.TreeMap<String, Integer> drawnAs = new java.util.TreeMap<>();
        java.util.TreeMap<String, Integer> foreignBlocks = new java.util.TreeMap<>();
        for (Gen2RoadFeature.BridgeRun run : runs) {
            // Foreign block tallies from all runs are merged into one sorted map for the header
            // line.
            run.foreignBlocks().forEach((block, n) -> foreignBlocks.merge(block, n, Integer::sum));
            for (Gen2RoadFeature.BridgeCell cell : run.cells()) {
                cellCount++;
                deckedCols += cell.decked();
                missingCols += cell.missing();
                foreignCols += cell.foreign();
                ungeneratedCols += cell.ungenerated();
                // A cell counts as holed when any of its columns is missing.
                if (cell.missing() > 0) holedCells++;
                // A cell not reported as "BRIDGE" counts as degraded; the
                // block counts above are read directly off the ground.
                if (!"BRIDGE".equals(cell.drawnAs())) degradedCells++;
                drawnAs.merge(cell.drawnAs(), 1, Integer::sum);
            }
        }
        // Worst first: most missing columns.
        List<Gen2RoadFeature.BridgeRun> worst = new ArrayList<>(runs);
        // Runs are ordered by total missing columns, highest first; List.sort is stable, so ties
        // keep their collected order.
        worst.sort((a, b) -> Integer.compare(
                b.cells().stream().mapToInt(Gen2RoadFeature.BridgeCell::missing).sum(),
                a.cells().stream().mapToInt(Gen2RoadFeature.BridgeCell::missing).sum()));
        long ms = (System.nanoTime() - t0) / 1_000_000L;

        // Ungenerated columns are left out of the judged total, so the decked percentage covers
        // only ground that exists: 90 decked, 6 missing and 4 foreign give 90% of 100 judged.
        int judgedCols = deckedCols + missingCols + foreignCols;
        StringBuilder sb = new StringBuilder(String.format(
                "gen2bridge r=%d: %d edge(s) audited | %d run(s), %d planned deck cell(s)"
                        + " | cells holed=%d degraded=%d"
                        + " | deck columns: decked=%d (%d%%) missing=%d foreign=%d ungenerated=%d of %d judged"
                        + " | drawn as %s | %d ms",
                radiusChunks, edges.size(), runs.size(), cellCount,
                holedCells, degradedCells,
                deckedCols, judgedCols == 0 ? 0 : Math.round(100.0 * deckedCols / judgedCols),
                missingCols, foreignCols, ungeneratedCols, judgedCols, drawnAs, ms));
        if (!foreignBlocks.isEmpty()) {
            sb.append("\n  foreign columns are made of: ").append(topBlocks(foreignBlocks, 6));
        }
        if (cellCount == 0) {
            sb.append("\n  no planned bridge within range — walk to a river or a gorge and run it again.");
        } else if (missingCols == 0 && degradedCells == 0) {
            sb.append("\n  every planned deck cell is decked across its full width — clean.");
        }
        if (degradedCells > 0) {
            sb.append("\n  NOTE: 'degraded' re-runs the classifier over ground the drawer has ALREADY"
                    + " built, and a deck or a road standing there changes its answer — so a cell that"
                    + " IS decked can report ROAD too. Trust missing/foreign: those are read off the"
                    + " blocks.");
        }
        int shown = Math.min(worst.size(), 6);
        for (int i = 0; i < shown; i++) {
            Gen2RoadFeature.BridgeRun run = worst.get(i);
            List<Gen2RoadFeature.BridgeCell> cells = run.cells();
            // Each listed run is expected to hold at least one cell, which cells.get(0) requires.
            Gen2RoadFeature.BridgeCell head = cells.get(0);
            Gen2RoadFeature.BridgeCell tail = cells.get(cells.size() - 1);
            int runMissing = cells.stream().mapToInt(Gen2RoadFeature.BridgeCell::missing).sum();
            int runHoled = (int) cells.stream()
                    .filter(c -> c.missing() > 0).count();
            int runDegraded = (int) cells.stream()
                    .filter(c -> !"BRIDGE".equals(c.drawnAs())).count();
            // The run line gives its end cells and deck heights; the line that follows prints a
            // negative entry or exit step as n/a.
            sb.append(String.format("\n  run of %d cell(s) from %d, %d to %d, %d | deck y=%d..%d",
                    cells.size(), head.x(), head.z(), tail.x(), tail.z(),
                    head.deckY(), tail.deckY()));
            // How each end of the deck meets the road.
            sb.append(String.format("\n    ends: %s->BRIDGE step %s | BRIDGE->%s step %s",
                    run.entryFrom(), run.entryStep() < 0 ? "n/a" : String.valueOf(run.entryStep()),
                    run.exitTo(), run.exitStep() < 0 ? "n/a" : String.valueOf(run.exitStep())));
            if (runMissing > 0) {
                Gen2RoadFeature.BridgeCell firstHole = cells.stream()
                        .filter(c -> c.missing() > 0).findFirst().orElseThrow();
                sb.append(String.format("\n    HOLES: %d column(s) over %d cell(s), first at %d, %d (y=%d)",
                        runMissing, runHoled, firstHole.holeX(), firstHole.holeZ(), firstHole.deckY()));
            }
            int runForeign = cells.stream().mapToInt(Gen2RoadFeature.BridgeCell::foreign).sum();
            int runDecked = cells.stream().mapToInt(Gen2RoadFeature.BridgeCell::decked).sum();
            sb.append(String.format("\n    decked %d | foreign %d%s",
                    runDecked, runForeign,
                    runForeign == 0 ? "" : " of " + topBlocks(run.foreignBlocks(), 3)));
            if (runDegraded > 0) {
                Gen2RoadFeature.BridgeCell firstOther = cells.stream()
                        .filter(c -> !"BRIDGE".equals(c.drawnAs())).findFirst().orElseThrow();
                sb.append(String.format("\n    DEGRADED: %d cell(s) not drawn as a deck, first %s at %d, %d",
                        runDegraded, firstOther.drawnAs(), firstOther.x(), firstOther.z()));
            }
        }
        if (worst.size() > shown) {
            sb.append(String.format("\n  … and %d more run(s)", worst.size() - shown));
        }
        String result = sb.toString();
        Routes.LOGGER.info("[Routes] {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), false);
        return 1;
    }

    /**
     * Sorts the tally by count, highest first, keeps the first limit entries, and formats each as
     * "block xN", joined by commas.
     */
    private static String topBlocks(Map<String, Integer> tally, int limit) {
        return tally.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(limit)
                .map(e -> e.getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /** Places the spawn in a settlement by hand and records the placement. */
    private static int gen2Spawn(CommandSourceStack source) {
        // Always works on the overworld. The placement is marked done in the map state after the
        // call returns, and the result is also broadcast to operators.
        ServerLevel world = source.getServer().overworld();
        String result = Gen2Common.placeSpawnInSettlement(world);
        Gen2MapState.get(world).markSpawnPlaced();
        Routes.LOGGER.info("[Routes gen2] spawn-in-city (manual): {}", result);
        source.sendSuccess(() -> Component.literal("[Routes] " + result), true);
        return 1;
    }

    private static int scan(CommandSourceStack source, int radiusChunks) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // The result array holds new nodes, skipped non-surface finds and structure starts seen,
        // in that order.
        int[] result = RouteGenerator.scanAround(world, at, radiusChunks);
        source.sendSuccess(() -> Component.literal(
                "[Routes] Scan r=" + radiusChunks + " chunks → +" + result[0] + " new node(s), "
                        + result[1] + " non-surface skipped, " + result[2] + " structure start(s) seen."), false);
        return 1;
    }

    private static int connect(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // RouteGenerator builds the whole message; this only adds the prefix and sends it.
        String message = RouteGenerator.connectNearest(world, at);
        source.sendSuccess(() -> Component.literal("[Routes] " + message), false);
        return 1;
    }

    private static int addCity(CommandSourceStack source, String name) {
        ServerLevel world = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        // Registers a city at the player's position; the bare addcity branch passes a fixed
        // default name. The confirmation is broadcast to operators.
        String result = RouteGenerator.addCity(world, at, name);
        source.sendSuccess(() -> Component.literal("[Routes] City registered: "
                + result + " — roads to its neighbours will trace automatically."), true);
        return 1;
    }

    private static int delCity(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        BlockPos pos = BlockPos.containing(source.getPosition());
        BlockPos nearest = null;
        // Seeding bestSq with the squared pick radius keeps only towns strictly closer than 160
        // blocks, so no separate radius check is needed.
        double bestSq = CITY_PICK_RADIUS * CITY_PICK_RADIUS;
        for (BlockPos candidate : data.cities()) {
            double dx = candidate.getX() - pos.getX();
            double dz = candidate.getZ() - pos.getZ();
            double sq = dx * dx + dz * dz;
            if (sq < bestSq) { bestSq = sq; nearest = candidate; }
        }
        if (nearest == null) {
            source.sendSuccess(() -> Component.literal(
                    "[Routes] No town within 160 blocks to remove."), false);
            return 0;
        }
        BlockPos city = nearest;
        String label = data.hasRealName(city) ? data.nameOf(city) : "(unnamed town)";
        int away = (int) Math.round(Math.sqrt(bestSq));
        // The road count from removeCity is clamped at 0 in the message.
        int roads = data.removeCity(city);
        // The map paint is re-broadcast after removal.
        RouteGenerator.repaintAll();
        source.sendSuccess(() -> Component.literal("[Routes] Removed " + label + " at "
                + city.getX() + ", " + city.getZ() + " (" + away + "m away) and "
                + Math.max(0, roads) + " road(s) with it. Roads already drawn stay in the ground."), true);
        return 1;
    }

    private static int rename(CommandSourceStack source, String name) {
        ServerLevel world = source.getLevel();
        RouteData data = RouteData.get(world);
        BlockPos pos = BlockPos.containing(source.getPosition());
        // Only a town within CITY_PICK_RADIUS blocks.
        BlockPos city = null;
        double bestSq = CITY_PICK_RADIUS * CITY_PICK_RADIUS;
        for (BlockPos candidate : data.cities()) {
            double dx = candidate.getX() - pos.getX();
            double dz = candidate.getZ() - pos.getZ();
            double sq = dx * dx + dz * dz;
            if (sq < bestSq) { bestSq = sq; city = candidate; }
        }
        if (city == null) {
            source.sendSuccess(() -> Component.literal(
                    "[Routes] No town within 160 blocks to rename."), false);
            return 0;
        }
        // The old label is captured before the rename so the message can show both names.
        String old = data.hasRealName(city) ? data.nameOf(city) : "(unnamed town)";
        // Naming and then marking the name as real makes the town count as named for status, list
        // and tp.
        data.nameCity(city, name);
        data.markRealName(city); // an admin-issued name counts as real
        RouteGenerator.repaintAll(); // re-broadcast the map paint
        source.sendSuccess(() -> Component.literal("[Routes] Renamed " + old + " → "
                + name + ". Existing map waypoints refresh on rejoin."), true);
        return 1;
    }

    private static int teleport(CommandSourceStack source, String cityName) {
        ServerLevel overworld = source.getServer().overworld();
        RouteData data = RouteData.get(overworld);
        // Only towns with a real name match.
        BlockPos match = null;
        for (BlockPos city : data.cities()) {
            // The first case-insensitive match wins, so if two real names differ only in case, the
            // city earlier in the list is chosen.
            if (data.hasRealName(city) && data.nameOf(city).equalsIgnoreCase(cityName)) {
                match = city;
                break;
            }
        }
        if (match == null) {
            source.sendSuccess(() -> Component.literal(
                    "[Routes] No town named \"" + cityName + "\" — see /routes list cities."), false);
            return 0;
        }
        // Console or a command block has no player to move — say so instead of
        // silently doing nothing.
        ServerPlayer player;
        try {
            // getPlayerOrException throws for a source that is not a player; that case is caught
            // and answered in chat instead.
            player = source.getPlayerOrException();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException notAPlayer) {
            source.sendSuccess(() -> Component.literal("[Routes] Only a player can teleport."), false);
            return 0;
        }
        // When no landing spot is found, the player lands one block above the stored city
        // position.
        BlockPos landing = RouteGenerator.safeSpawnNear(overworld, match);
        if (landing == null) landing = match.above();
        // Adding 0.5 centres the player on the block, and the current facing is kept.
        player.teleportTo(overworld, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        String name = data.nameOf(match);
        source.sendSuccess(() -> Component.literal("[Routes] Teleported to " + name + "."), true);
        return 1;
    }

    private static int weave(CommandSourceStack source, int budget) {
        // The queued count is the command result, so 0 signals that nothing was queued.
        int queued = RouteGenerator.weave(source.getServer().overworld(), budget);
        source.sendSuccess(() -> Component.literal(queued > 0
                ? "[Routes] " + queued + " ring road(s) queued — cycles enclose new AREAS as they complete."
                : "[Routes] No loop-closing candidates right now (pairs are connected, capped, or too far)."), true);
        return queued;
    }

    private static int repaint(CommandSourceStack source) {
        // Returns the number of players the paint reached as the command result.
        int sent = RouteGenerator.repaintAll();
        source.sendSuccess(() -> Component.literal("[Routes] Map paint re-broadcast to "
                + sent + " player(s)."), true);
        return sent;
    }

    private static int reset(CommandSourceStack source) {
        // Returns 1 whatever the count; the number of cities only appears in the message.
        int cities = RouteGenerator.resetRoads(source.getLevel());
        source.sendSuccess(() -> Component.literal("[Routes] Roads reset — re-queuing connections from "
                + cities + " known cities."), false);
        return 1;
    }

    private static void sendCapped(CommandSourceStack source, List<String> lines, int cap) {
        int shown = 0;
        for (String line : lines) {
            if (shown++ >= cap) {
                int more = lines.size() - cap;
                source.sendSuccess(() -> Component.literal("  … and " + more + " more"), false);
                break;
            }
            source.sendSuccess(() -> Component.literal("  " + line), false);
        }
    }

    private static String heading(BlockPos from, BlockPos to) {
        // atan2 takes the x offset first and the negated z offset second, so 0 degrees points
        // north (negative z) and angles grow clockwise through east.
        double angle = Math.toDegrees(Math.atan2(to.getX() - from.getX(), -(to.getZ() - from.getZ())));
        String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22.5 before dividing by 45 centres each sector on its compass point. A target due
        // east gives 90, then (90 + 382.5) % 360 = 112.5, and 112.5 / 45 = 2, which is "E"; an
        // angle of 22.4 still reads N.
        return compass[(int) Math.floor(((angle + 360 + 22.5) % 360) / 45.0)];
    }
}
