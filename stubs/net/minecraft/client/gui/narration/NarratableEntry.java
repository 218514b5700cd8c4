// Stand-in for Minecraft's NarratableEntry, written for this project: only what the mod calls.
package net.minecraft.client.gui.narration;

/**
 * A screen element the narrator can read. The stand-in has no narrator, so this only marks the
 * type (widgets are NarratableEntry values, as list rows hand them out).
 */
public interface NarratableEntry {
}
