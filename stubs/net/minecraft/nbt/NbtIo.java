// Stand-in for Minecraft's NbtIo, written for this project: only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The NBT binary format: a type byte, a name (modified UTF-8, as DataOutput.writeUTF writes it)
 * and the payload. Files hold one named compound (name "") and are gzip-compressed; the network
 * form ({@link #writeAnyTag}) leaves the name out.
 */
public final class NbtIo {
    private NbtIo() {
    }

    /** Reads a gzip-compressed file holding one named root compound. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
        }
    }

    /** Writes the compound as a gzip-compressed file with one named root (name ""). */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream file = Files.newOutputStream(path)) {
            GZIPOutputStream gzip = new GZIPOutputStream(file);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
            write(tag, out);
            out.flush();
            gzip.finish();
        }
    }

    /** Reads one named root tag, which must be a compound. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    /** Writes the compound as a named root tag with the empty name. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    /** Reads an unnamed tag (type byte, payload); the end type reads as null. */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // The end type gives null here. Minecraft's readAnyTag returns the end tag object instead.
        return type == Tag.TAG_END ? null : readPayload(in, type, accounter);
    }

    /** Writes an unnamed tag (type byte, payload); null is written as the end type alone. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        if (tag == null) {
            out.writeByte(Tag.TAG_END);
            return;
        }
        out.writeByte(tag.getId());
        tag.write(out);
    }

    /**
     * Only the payload bytes are counted against the quota. Minecraft also charges a fixed size
     * for each tag, so the same quota lets more through here.
     */
    static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> {
                acc.accountBytes(1);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_INT -> {
                acc.accountBytes(4);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                acc.accountBytes(8);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                acc.accountBytes(4);
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                acc.accountBytes(2L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = readLength(in, acc, 1);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = readLength(in, acc, 4);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = readLength(in, acc, 8);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                acc.pushDepth();
                try {
                    byte elementType = in.readByte();
                    int n = readLength(in, acc, 4);
                    if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    List<Tag> list = new ArrayList<>(Math.min(n, 4096));
                    for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, acc));
                    return new ListTag(list, elementType);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_COMPOUND -> {
                acc.pushDepth();
                try {
                    Map<String, Tag> tags = new LinkedHashMap<>();
                    byte entryType;
                    while ((entryType = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(2L + 2L * key.length());
                        tags.put(key, readPayload(in, entryType, acc));
                    }
                    return new CompoundTag(tags);
                } finally {
                    acc.popDepth();
                }
            }
            // The short and double types fail here, though Minecraft reads them.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    private static int readLength(DataInput in, NbtAccounter acc, int elementSize) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes(4L + (long) n * elementSize);
        return n;
    }
}
