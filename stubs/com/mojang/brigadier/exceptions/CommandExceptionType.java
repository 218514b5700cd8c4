// Stand-in for Brigadier's CommandExceptionType, written for this project: only what the mod calls.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a {@link CommandSyntaxException}. */
public interface CommandExceptionType {
}
