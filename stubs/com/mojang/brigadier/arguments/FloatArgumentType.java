// Stand-in for Brigadier's FloatArgumentType, written for this project: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Any decimal number (the mod uses it without bounds). */
public class FloatArgumentType implements ArgumentType<Float> {
    private FloatArgumentType() {}

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType();
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        // Unlike Brigadier, there is no range check, so overflowing input gives Infinity.
        return reader.readFloat();
    }

    @Override
    public String toString() {
        return "float()";
    }
}
