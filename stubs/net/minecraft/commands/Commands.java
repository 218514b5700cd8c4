// Stand-in for Minecraft's Commands, written for this project: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's command dispatcher, and the helpers that start command builders. It starts with no
 * commands; the game and mods register theirs.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command line as typed (a leading slash is dropped). A syntax error is told to the
     * source: its message, then the input up to the error and {@code <--[HERE]}. Returns the
     * command's result, or 0 when it failed.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                source.sendFailure(errorContext(e.getInput(), e.getCursor()));
            }
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    /** Up to ten characters before the error in grey, the rest underlined in red, then the marker. */
    private static Component errorContext(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        var text = Component.empty().withStyle(ChatFormatting.GRAY);
        if (at > 10) {
            text.append(Component.literal("..."));
        }
        text.append(Component.literal(input.substring(Math.max(0, at - 10), at)));
        if (at < input.length()) {
            // This part is red only; the game also underlines it and sets its marker in italics.
            text.append(Component.literal(input.substring(at)).withStyle(ChatFormatting.RED));
        }
        text.append(Component.translatableWithFallback("command.context.here", "<--[HERE]")
                .withStyle(ChatFormatting.RED));
        return text;
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
