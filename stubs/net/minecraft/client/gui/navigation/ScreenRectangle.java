// Stand-in for Minecraft's ScreenRectangle, written for this project: only what the mod calls.
package net.minecraft.client.gui.navigation;

/** A rectangle on the screen in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
}
