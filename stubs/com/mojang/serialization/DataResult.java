// Stand-in for DataFixerUpper's DataResult, written for this project: only what the stand-in game calls.
package com.mojang.serialization;

/** The outcome of decoding: here always a value (the stand-in's codecs cannot fail). */
public final class DataResult<R> {

    private final R result;

    private DataResult(R result) {
        this.result = result;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result);
    }

    /** The decoded value. */
    public R getOrThrow() {
        return result;
    }
}
