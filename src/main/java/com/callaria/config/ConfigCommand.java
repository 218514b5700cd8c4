package com.callaria.config;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.callaria.Routes;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The world-level configuration command node, {@code config}, with {@code list}, {@code get},
 * {@code set} and {@code reset} sub commands.
 *
 * {@code list} and {@code get} are available to anyone. {@code set} and {@code reset} require
 * permission level 2 and write to the world's {@link WorldRules}.
 *
 * Every option is registered as its own literal with a value argument typed by the option's kind,
 * so unknown keys and mistyped values are rejected by Brigadier. The resulting rules are
 * sanitised before they are applied.
 */
public final class ConfigCommand {
    private ConfigCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // A missing sub command shows the config rather than an error.
        var root = Commands.literal("config")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource())));

        var get = Commands.literal("get");
        // Level 2 gates only set and reset; get and list stay open to everyone.
        var set = Commands.literal("set").requires(source -> source.hasPermission(2));
        var reset = Commands.literal("reset").requires(source -> source.hasPermission(2));

        // Every option becomes its own literal, so a key not in ConfigOptions.all() fails to parse
        // instead of reaching apply.
        for (ConfigOptions.Option option : ConfigOptions.all()) {
            String name = option.name();

            get.then(Commands.literal(name).executes(ctx -> show(ctx.getSource(), option)));

            reset.then(Commands.literal(name).executes(ctx -> reset(ctx.getSource(), option)));

            set.then(Commands.literal(name)
                    .then(valueArgument(option)));
        }

        return root.then(get).then(set).then(reset);
    }

    /** The value argument for one option, typed by its kind. */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> valueArgument(ConfigOptions.Option option) {
        return switch (option.kind()) {
            case BOOLEAN -> Commands.argument("value", BoolArgumentType.bool())
                    .executes(ctx -> apply(ctx.getSource(), option, nbt ->
                            nbt.putBoolean(option.name(), BoolArgumentType.getBool(ctx, "value"))));
            // Range bounds come from the option's min and max cast to int, so Brigadier rejects
            // out-of-range values before apply runs.
            case INT -> Commands.argument("value", IntegerArgumentType.integer((int) option.min(), (int) option.max()))
                    .executes(ctx -> apply(ctx.getSource(), option, nbt ->
                            nbt.putInt(option.name(), IntegerArgumentType.getInteger(ctx, "value"))));
            // No bounds here; FLOAT values rely on sanitized() in apply to be clamped.
            case FLOAT -> Commands.argument("value", FloatArgumentType.floatArg())
                    .executes(ctx -> apply(ctx.getSource(), option, nbt ->
                            nbt.putFloat(option.name(), FloatArgumentType.getFloat(ctx, "value"))));
            case ENUM -> Commands.argument("value", StringArgumentType.word())
                    .suggests((ctx, suggestions) -> {
                        for (Object constant : option.field().getType().getEnumConstants()) {
                            suggestions.suggest(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
                        }
                        return suggestions.buildFuture();
                    })
                    .executes(ctx -> apply(ctx.getSource(), option, nbt -> {
                        // Suggestions are lower case but parsing upper-cases the input, so either
                        // case is accepted; parseEnum's result is stored by its constant name.
                        String raw = StringArgumentType.getString(ctx, "value").toUpperCase(Locale.ROOT);
                        nbt.putString(option.name(), option.parseEnum(raw).name());
                    }));
            case STRING, STRING_LIST -> Commands.argument("value", StringArgumentType.greedyString())
                    .executes(ctx -> apply(ctx.getSource(), option, nbt -> {
                        String raw = StringArgumentType.getString(ctx, "value");
                        if (option.kind() == ConfigOptions.Kind.STRING_LIST) {
                            // Comma-separated becomes a list.
                            ListTag entries = new ListTag();
                            // Blank pieces are dropped and each entry trimmed, so "a, ,b," stores
                            // ["a", "b"].
                            for (String part : raw.split(",")) {
                                if (!part.trim().isEmpty()) entries.add(StringTag.valueOf(part.trim()));
                            }
                            nbt.put(option.name(), entries);
                        } else {
                            nbt.putString(option.name(), raw);
                        }
                    }));
        };
    }

    /** Lists every option and its current value, grouped by category. No permission level required. */
    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("command.routes.config.list")
                .withStyle(ChatFormatting.DARK_AQUA), false);
        String category = null;
        for (ConfigOptions.Option option : ConfigOptions.all()) {
            // Headings are printed whenever the category changes, so options must come from all()
            // grouped by category or a heading will repeat.
            if (!option.category().equals(category)) {
                category = option.category();
                final String heading = category;
                source.sendSuccess(() -> Component.translatable("screen.routes.category." + heading)
                        .withStyle(ChatFormatting.YELLOW), false);
            }
            source.sendSuccess(() -> line(option), false);
        }
        return 1;
    }

    private static int show(CommandSourceStack source, ConfigOptions.Option option) {
        source.sendSuccess(() -> line(option), false);
        return 1;
    }

    private static Component line(ConfigOptions.Option option) {
        return Component.empty()
                .append(Component.literal("  " + option.name() + " = ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(currentValue(option)).withStyle(ChatFormatting.WHITE));
    }

    /** An option's current value, read from the live config. */
    private static String currentValue(ConfigOptions.Option option) {
        CompoundTag live = ConfigOptions.snapshotLive();
        return switch (option.kind()) {
            case BOOLEAN -> String.valueOf(live.getBoolean(option.name()));
            case INT -> String.valueOf(live.getInt(option.name()));
            case FLOAT -> String.valueOf(live.getFloat(option.name()));
            case ENUM, STRING -> live.getString(option.name());
            case STRING_LIST -> {
                StringBuilder sb = new StringBuilder();
                // Only string entries are read from the list.
                ListTag entries = live.getList(option.name(), Tag.TAG_STRING);
                for (int i = 0; i < entries.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(entries.getString(i));
                }
                yield sb.length() == 0 ? "(empty)" : sb.toString();
            }
        };
    }

    private static int reset(CommandSourceStack source, ConfigOptions.Option option) {
        CompoundTag defaults = ConfigOptions.defaults();
        // The option's default tag replaces the current value and then goes through the same
        // sanitise and store path as set.
        return apply(source, option, nbt -> nbt.put(option.name(), defaults.get(option.name())));
    }

    /**
     * The path every command config change takes: write the new value into a snapshot of the
     * live config, sanitise it, apply it to the live config and store it as the world's rules.
     */
    private static int apply(CommandSourceStack source, ConfigOptions.Option option, Consumer<CompoundTag> write) {
        MinecraftServer server = source.getServer();

        CompoundTag values = ConfigOptions.snapshotLive();
        // Only the one key is overwritten; every other option keeps its live value in the
        // snapshot.
        write.accept(values);

        // Sanitising happens before both the live apply and the world save, so the two always hold
        // the same values.
        WorldRules updated = WorldRules.fromNbt(values).sanitized();
        WorldRulesData.get(server).configureWorld(updated);
        // Adopting the stored rules backs up the global config first on a world that had none.
        WorldRulesSetup.reapplyWorldRules(WorldRulesData.get(server));

        // The echoed value is reread from the live config, so a clamped or corrected input shows
        // what was actually stored.
        source.sendSuccess(() -> Component.translatable("command.routes.config.set",
                option.name(), currentValue(option)).withStyle(ChatFormatting.GREEN), true);
        Routes.LOGGER.info("[Routes] {} set to {} by command.", option.name(), currentValue(option));
        return 1;
    }
}
