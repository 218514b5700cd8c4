// Stand-in for Brigadier's IntegerSuggestion, written for this project: only what the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** A number suggestion; next to other numbers it sorts by value. */
public class IntegerSuggestion extends Suggestion {
    private final int value;

    public IntegerSuggestion(StringRange range, int value, Message tooltip) {
        super(range, Integer.toString(value), tooltip);
        this.value = value;
    }

    @Override
    public int compareToIgnoreCase(Suggestion b) {
        if (b instanceof IntegerSuggestion other) {
            return Integer.compare(value, other.value);
        }
        return super.compareToIgnoreCase(b);
    }
}
