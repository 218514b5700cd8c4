// Stand-in for Minecraft's NbtAccounterException, written for this project: only what the mod calls.
package net.minecraft.nbt;

/** Thrown when an NBT read goes past its {@link NbtAccounter} limits. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
