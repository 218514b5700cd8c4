// Stand-in for Minecraft's DefaultedRegistry, written for this project: only what the mod calls.
package net.minecraft.core;

/**
 * A registry with a default entry (air for blocks and items): {@code get} of an unknown id gives
 * the default value, and {@code getKey} of an unregistered value gives the default id.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
}
