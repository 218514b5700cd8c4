// Stand-in for Minecraft's NonNullList, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/** A fixed-size list that refuses null elements; empty slots hold the default element. */
public class NonNullList<E> extends AbstractList<E> {
    /**
     * clear() throws here; the game's list refills every slot with the default.
     */
    private final Object[] elements;

    private NonNullList(Object[] elements) {
        this.elements = elements;
    }

    /** A list of {@code size} slots, each holding {@code defaultValue}. */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] elements = new Object[size];
        Arrays.fill(elements, defaultValue);
        return new NonNullList<>(elements);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public E set(int index, E value) {
        Objects.requireNonNull(value);
        E old = get(index);
        elements[index] = value;
        return old;
    }

    @Override
    public int size() {
        return elements.length;
    }
}
