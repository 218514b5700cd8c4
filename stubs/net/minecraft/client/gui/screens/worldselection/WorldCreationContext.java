// Stand-in for Minecraft's WorldCreationContext, written for this project: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;

/** The registries a world is being created with. */
public record WorldCreationContext(RegistryAccess.Frozen worldgenLoadContext) {
}
