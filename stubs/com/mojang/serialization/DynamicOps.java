// Stand-in for DataFixerUpper's DynamicOps, written for this project: only what the stand-in game calls.
package com.mojang.serialization;

/** A data format that codecs read from, with values of type T (e.g. JSON elements). */
public interface DynamicOps<T> {
}
