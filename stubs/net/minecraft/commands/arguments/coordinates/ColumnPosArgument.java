// Stand-in for Minecraft's ColumnPosArgument, written for this project: only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.phys.Vec3;

/**
 * Two block coordinates, x and z, each either absolute ({@code 120}) or relative to the source's
 * position ({@code ~}, {@code ~-8}).
 */
public class ColumnPosArgument implements ArgumentType<ColumnPosArgument.Column> {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos2d.incomplete", "Incomplete (expected 2 coordinates)"));
    private static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.mixed",
                    "Cannot mix world & local coordinates (everything must either use ^ or not)"));

    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    /** The column, with relative parts taken from the source's position (rounded down to a block). */
    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        Column column = context.getArgument(name, Column.class);
        Vec3 position = context.getSource().getPosition();
        return new ColumnPos(column.x().resolve(position.x()), column.z().resolve(position.z()));
    }

    @Override
    public Column parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        Coordinate x = Coordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        Coordinate z = Coordinate.parse(reader);
        return new Column(x, z);
    }

    /** The parsed argument: two coordinates still to be resolved against a source. */
    public record Column(Coordinate x, Coordinate z) {
    }

    /** One coordinate: an absolute block number, or an offset from the source when relative. */
    public record Coordinate(boolean relative, double value) {
        static Coordinate parse(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '^') {
                throw ERROR_MIXED_TYPE.createWithContext(reader);
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                boolean hasOffset = reader.canRead() && reader.peek() != ' ';
                return new Coordinate(true, hasOffset ? reader.readDouble() : 0.0);
            }
            return new Coordinate(false, reader.readInt());
        }

        int resolve(double base) {
            return (int) Math.floor(relative ? base + value : value);
        }
    }
}
