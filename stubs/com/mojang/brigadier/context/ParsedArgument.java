// Stand-in for Brigadier's ParsedArgument, written for this project: only what the mod calls.
package com.mojang.brigadier.context;

/** One argument value parsed from the input, with where it was. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
