// Stand-in for NeoForge's Dist, written for this project.
package net.neoforged.api.distmarker;

/** The physical side: a game client, or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
