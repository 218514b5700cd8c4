// Stand-in for DataFixerUpper's Codec, written for this project: only what the mod calls.
package com.mojang.serialization;

/**
 * A codec for values of type A. The stand-in game serialises no feature configurations, so a
 * codec here only names what it stands for.
 */
public interface Codec<A> {
    /** The codec of a type with one value: it carries no data and always stands for that value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public String toString() {
                return "Codec[unit " + value + "]";
            }
        };
    }
}
