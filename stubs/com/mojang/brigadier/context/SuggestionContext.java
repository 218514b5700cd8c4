// Stand-in for Brigadier's SuggestionContext, written for this project: only what the mod calls.
package com.mojang.brigadier.context;

/** The node whose children offer suggestions at a cursor, and where the suggested text starts. */
public class SuggestionContext<S> {
}
