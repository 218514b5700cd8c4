// Stand-in for Minecraft's DataFixTypes, written for this project: only what the mod calls.
package net.minecraft.util.datafix;

/**
 * The kind of saved data a data fixer would upgrade. The stand-in game runs no data fixers, and
 * the mod's saved data names no kind, so only the type is here.
 */
public enum DataFixTypes {
}
