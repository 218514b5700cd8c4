// Stand-in for Brigadier's CommandContext, written for this project: only what the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.Map;

/** What a command gets when it runs: the source and the parsed arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<ParsedCommandNode<S>> nodes;
    private final CommandContext<S> child;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
            List<ParsedCommandNode<S>> nodes, CommandContext<S> child) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
        this.child = child;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The context after a redirect, or null. */
    public CommandContext<S> getChild() {
        return child;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    /**
     * The value of the argument named {@code name}.
     *
     * @throws IllegalArgumentException when there is no such argument or it has another type
     */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        // A primitive class such as int.class always fails this check, while Brigadier maps it to
        // its wrapper first.
        if (!clazz.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        }
        return (V) result;
    }
}
