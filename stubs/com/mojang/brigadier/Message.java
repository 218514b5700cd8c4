// Stand-in for Brigadier's Message, written for this project: only what the mod calls.
package com.mojang.brigadier;

/** A piece of text shown to a player: error messages and suggestion tooltips. */
public interface Message {
    String getString();
}
