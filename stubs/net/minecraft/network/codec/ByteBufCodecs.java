// Stand-in for Minecraft's ByteBufCodecs, written for this project: only what the mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Codecs for plain values on any ByteBuf. */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, value) -> buf.writeByte(value), ByteBuf::readByte);

    /** A fixed four-byte big-endian int. */
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    /** An int in one to five bytes, smaller numbers taking fewer (negative ones take five). */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    /** UTF-8 text of at most 32767 chars, longer text fails on encode and decode. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, value) -> FriendlyByteBuf.writeUtf(buf, value, FriendlyByteBuf.MAX_STRING_LENGTH),
            buf -> FriendlyByteBuf.readUtf(buf, FriendlyByteBuf.MAX_STRING_LENGTH));

    /** A non-null compound as an unnamed NBT tag, at most 2 MiB when read. */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, value) -> {
                // Minecraft throws Netty's EncoderException here and DecoderException on decode,
                // not IllegalStateException.
                if (value == null) throw new IllegalStateException("Can't encode a null compound tag");
                FriendlyByteBuf.writeNbt(buf, value);
            },
            buf -> {
                CompoundTag tag = FriendlyByteBuf.readNbt(buf);
                if (tag == null) throw new IllegalStateException("Expected a compound tag, got the end tag");
                return tag;
            });
}
