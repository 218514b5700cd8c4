// Stand-in for Architectury's Env, written for this project.
package dev.architectury.utils;

/** Which side the game runs as: a client (with its integrated server) or a dedicated server. */
public enum Env {
    CLIENT,
    SERVER
}
