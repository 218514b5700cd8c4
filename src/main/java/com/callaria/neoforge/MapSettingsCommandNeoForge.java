/*
 * Builds a client-side command tree for map settings and registers it when NeoForge fires the
 * client command registration event. Running the bare root literal opens the settings screen.
 * Subcommands list settings, switch painting on or off, set opacity or colour per category, and
 * pick a waypoint grouping. Each leaf calls MapSettingsCommand and echoes the returned string
 * through say, and most literals come from enum constant names in lower case, so renaming a
 * constant changes the command syntax.
 */
package com.callaria.neoforge;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.callaria.client.MapSettingsCommand;
import com.callaria.config.RoutesConfig;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class MapSettingsCommandNeoForge {
    private MapSettingsCommandNeoForge() {}

    public static void register(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(MapSettingsCommand.LITERAL)
                .executes(ctx -> { MapSettingsCommand.openScreen(); return 1; });

        root.then(Commands.literal("list")
                .executes(ctx -> say(ctx.getSource(), MapSettingsCommand.list())));

        root.then(Commands.literal("paint")
                .then(Commands.literal("on")
                        .executes(ctx -> say(ctx.getSource(), MapSettingsCommand.paint(true))))
                .then(Commands.literal("off")
                        .executes(ctx -> say(ctx.getSource(), MapSettingsCommand.paint(false)))));

        LiteralArgumentBuilder<CommandSourceStack> opacity = Commands.literal("opacity");
        LiteralArgumentBuilder<CommandSourceStack> colour = Commands.literal("colour");
        // Each category gets one opacity branch and one colour branch, and each lambda captures
        // this iteration's cat. For example, a constant FOO yields "opacity foo <percent>" and
        // "colour foo <colour>".
        for (MapSettingsCommand.Category cat : MapSettingsCommand.Category.values()) {
            String name = cat.name().toLowerCase(Locale.ROOT);
            opacity.then(Commands.literal(name)
                    .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                            .executes(ctx -> say(ctx.getSource(),
                                    MapSettingsCommand.opacity(cat,
                                            IntegerArgumentType.getInteger(ctx, "percent"))))));

            LiteralArgumentBuilder<CommandSourceStack> byCat = Commands.literal(name);
            // The nested loop creates one leaf per pair of category and colour, so the number of
            // colour leaves is the product of the two enum sizes.
            for (RoutesConfig.MapColor c : RoutesConfig.MapColor.values()) {
                byCat.then(Commands.literal(c.name().toLowerCase(Locale.ROOT))
                        .executes(ctx -> say(ctx.getSource(), MapSettingsCommand.colour(cat, c))));
            }
            colour.then(byCat);
        }
        root.then(opacity);
        root.then(colour);

        LiteralArgumentBuilder<CommandSourceStack> waypoints = Commands.literal("waypoints");
        for (RoutesConfig.WaypointGrouping g : RoutesConfig.WaypointGrouping.values()) {
            waypoints.then(Commands.literal(g.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> say(ctx.getSource(), MapSettingsCommand.grouping(g))));
        }
        root.then(waypoints);

        // Every child is attached before this call because register builds the tree from the
        // builder once, so later then calls would not reach the dispatcher.
        event.getDispatcher().register(root);
    }

    /**
     * The false argument keeps the message from being broadcast to operators, and returning 1
     * reports one success to Brigadier.
     */
    private static int say(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }
}
