/*
 * This payload sends world rules as NBT together with a preWorld boolean. The of method serialises
 * the rules and adds the flag to the same tag. rules rebuilds a WorldRules from that tag, and
 * preWorld reads the flag back.
 */
package com.callaria.network;

import com.callaria.config.WorldRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries Nuzlocke world rules as NBT, plus a "preWorld" flag. */
public record SubmitNuzlockeSetupPayload(CompoundTag nbt) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SubmitNuzlockeSetupPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "submit_nuzlocke_setup"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitNuzlockeSetupPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, SubmitNuzlockeSetupPayload::nbt,
            SubmitNuzlockeSetupPayload::new);

    public static SubmitNuzlockeSetupPayload of(WorldRules rules, boolean preWorld) {
        CompoundTag nbt = rules.toNbt();
        // The flag shares a tag with the serialised rules, so WorldRules keys must not use
        // "preWorld", and fromNbt later receives the tag with this extra key.
        nbt.putBoolean("preWorld", preWorld);
        return new SubmitNuzlockeSetupPayload(nbt);
    }

    /**
     * The rules are decoded from the tag on every call and are not cached.
     */
    public WorldRules rules() {
        return WorldRules.fromNbt(nbt);
    }

    public boolean preWorld() {
        // A tag without the key reads as false.
        return nbt.getBoolean("preWorld");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
