// Stand-in for NeoForge's IConfigScreenFactory, written for this project: only what the mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/**
 * A mod's config screen, registered as an extension point of its {@link ModContainer} and built
 * when the mod list asks for it, with the mod list as parent.
 */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
