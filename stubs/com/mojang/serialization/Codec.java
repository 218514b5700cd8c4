// Stand-in for DataFixerUpper's Codec, written for this project: only what the mod calls.
package com.mojang.serialization;

/** A codec for values of type A: reads them from data in some format. */
public interface Codec<A> {

    /** Reads a value from {@code input}, data in the format of {@code ops}. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** The codec of a type with one value: it carries no data and always stands for that value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value);
            }

            @Override
            public String toString() {
                return "Codec[unit " + value + "]";
            }
        };
    }
}
