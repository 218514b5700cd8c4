// Stand-in for Minecraft's CreateWorldScreen, written for this project: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The create-world screen, holding the world-creation choices in its UI state. */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext settings) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(settings);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    /** Goes back to the screen it was opened from. */
    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
