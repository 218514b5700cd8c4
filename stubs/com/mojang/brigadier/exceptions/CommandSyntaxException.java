// Stand-in for Brigadier's CommandSyntaxException, written for this project: only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command that could not be parsed or run. When the input and cursor are known, the message
 * ends with a short excerpt of the input up to the error and {@code <--[HERE]}.
 */
public class CommandSyntaxException extends Exception {
    /** How many characters before the cursor the context excerpt shows. */
    public static final int CONTEXT_AMOUNT = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        if (context != null) {
            text += " at position " + cursor + ": " + context;
        }
        return text;
    }

    public Message getRawMessage() {
        return message;
    }

    /** The input up to the cursor (at most {@link #CONTEXT_AMOUNT} characters) and a marker, or null. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int shown = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (shown > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, shown - CONTEXT_AMOUNT), shown);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
