// Stand-in for Minecraft's NumericTag, written for this project: only what the mod calls.
package net.minecraft.nbt;

/** Common base of the number tags, so a getter can read any of them. */
public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract byte getAsByte();

    public abstract float getAsFloat();

    @Override
    public String toString() {
        return getAsString();
    }
}
