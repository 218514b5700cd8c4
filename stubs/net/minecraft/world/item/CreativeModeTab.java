// Stand-in for Minecraft's CreativeModeTab, written for this project: only what the mod calls.
package net.minecraft.world.item;

/** A tab of the creative inventory; the mod only names tabs by key ({@link CreativeModeTabs}). */
public class CreativeModeTab {
}
