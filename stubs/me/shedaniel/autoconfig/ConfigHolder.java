// Stand-in for Cloth Config's AutoConfig ConfigHolder, written for this project: only what the mod calls.
package me.shedaniel.autoconfig;

/** Holds the live instance of one registered config class. */
public interface ConfigHolder<T extends ConfigData> {
    T getConfig();

    /** Writes the live instance through the config's serializer. */
    void save();
}
