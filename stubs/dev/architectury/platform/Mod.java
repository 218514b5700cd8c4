// Stand-in for Architectury's Mod, written for this project: only what the mod calls.
package dev.architectury.platform;

/** A loaded mod as the platform describes it. */
public interface Mod {
    String getVersion();
}
