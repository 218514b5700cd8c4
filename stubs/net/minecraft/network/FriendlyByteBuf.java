// Stand-in for Minecraft's FriendlyByteBuf, written for this project: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * A ByteBuf over another one (the source), adding the encodings the game's packets use:
 * VarInts, length-prefixed UTF-8 strings and NBT. It shares the source's bytes through netty's
 * duplicate, with reader and writer indices of its own.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /** The most bytes a VarInt takes. */
    public static final int MAX_VARINT_SIZE = 5;
    /** The default string limit, in chars. */
    public static final int MAX_STRING_LENGTH = 32767;
    /** The default NBT size limit for one read from the network. */
    public static final long DEFAULT_NBT_QUOTA = 2097152L;

    public FriendlyByteBuf(ByteBuf source) {
        // Reads and writes move only this buffer's indices. Minecraft's buffer delegates to the
        // source, so reading there advances the source as well.
        super(source);
    }

    // --- VarInt: seven bits a byte, low bits first, the top bit set on all but the last byte ---

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < MAX_VARINT_SIZE; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        // Failures here throw IllegalStateException. Minecraft throws netty's DecoderException or
        // EncoderException, so a catch for those types will not see these.
        throw new IllegalStateException("VarInt too big");
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    // --- Strings: a VarInt byte count, then the UTF-8 bytes ---

    /** Reads a string of at most {@code maxLength} chars; longer input throws. */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int bytes = readVarInt(buf);
        if (bytes > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + bytes + " > " + maxBytes + ")");
        }
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > buf.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + bytes + ", but got " + buf.readableBytes());
        }
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** Writes a string of at most {@code maxLength} chars; a longer one throws. */
    public static void writeUtf(ByteBuf buf, CharSequence text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    // --- NBT: an unnamed tag (type byte, payload); null is the end type alone ---

    /** Reads a compound, null when the end type was written; at most {@link #DEFAULT_NBT_QUOTA} bytes. */
    public static CompoundTag readNbt(ByteBuf buf) {
        Tag tag = readNbt(buf, NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
        throw new IllegalStateException("Not a compound tag: " + tag);
    }

    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write NBT", e);
        }
    }
}
