// Stand-in for Minecraft's RegistryFriendlyByteBuf, written for this project: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A {@link FriendlyByteBuf} that also carries the registries, for codecs that need them. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Has no registryAccess() getter, unlike Minecraft's.
     */
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
