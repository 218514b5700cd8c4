// Stand-in for Minecraft's Property, written for this project: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A named block state property with a fixed, ordered set of allowed values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Every value a state may hold for this property, in order; the first is the default. */
    public abstract Collection<T> getPossibleValues();

    /** The value as written in a state's text form, e.g. "north" or "true". */
    public String getName(T value) {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name + getPossibleValues();
    }
}
