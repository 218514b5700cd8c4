// Stand-in for Minecraft's WorldCreationUiState, written for this project: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

/** The choices being made on the create-world screen. */
public class WorldCreationUiState {
    private WorldCreationContext settings;

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }
}
