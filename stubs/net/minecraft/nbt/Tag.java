// Stand-in for Minecraft's Tag, written for this project: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value. The ids are the type bytes of the NBT binary format. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;

    byte getId();

    /** A deep copy; immutable tags may return themselves. */
    Tag copy();

    /** Writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    /** The value as text: the raw string for a string tag, SNBT for the others. */
    String getAsString();
}
