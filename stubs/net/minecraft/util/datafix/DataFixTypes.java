// Stand-in for Minecraft's DataFixTypes, written for this project: only what the mod calls.
package net.minecraft.util.datafix;

/**
 * The kind of saved data a data fixer would upgrade. The stand-in game runs no data fixers, so
 * this only names the kind.
 */
public enum DataFixTypes {
    LEVEL
}
