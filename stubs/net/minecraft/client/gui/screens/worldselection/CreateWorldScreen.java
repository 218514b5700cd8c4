// Stand-in for Minecraft's CreateWorldScreen, written for this project: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The create-world screen: a tab bar with the game's tabs (Game, World, More; plain here, the
 * world's name, mode and seed are not chosen), the open tab's widgets below it, and the Create
 * New World button, which starts the world. It holds the world-creation choices in its UI state.
 * The texts are the game's, in English.
 */
public class CreateWorldScreen extends Screen {
    /** Height of the footer holding the Create button. */
    private static final int FOOTER = 36;

    private final Screen lastScreen;
    private final WorldCreationUiState uiState;
    private final Runnable createWorld;
    /**
     * Tabs here add no widgets, so each tab's area stays empty; the game's tabs hold the world's
     * name, mode and seed controls.
     */
    private final TabManager tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);
    private TabNavigationBar tabNavigationBar;

    /** {@code createWorld}: what the Create New World button starts. */
    public CreateWorldScreen(Screen lastScreen, WorldCreationContext settings, Runnable createWorld) {
        super(Component.literal("Create New World"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(settings);
        this.createWorld = createWorld;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        tabNavigationBar = TabNavigationBar.builder(tabManager, width)
                .addTabs(new PlainTab("Game"), new PlainTab("World"), new PlainTab("More"))
                .build();
        addRenderableWidget(tabNavigationBar);
        addRenderableWidget(Button.builder(Component.literal("Create New World"), button -> createWorld.run())
                .bounds(width / 2 - 75, height - 28, 150, 20).build());
        tabManager.setTabArea(new ScreenRectangle(0, TabNavigationBar.HEIGHT, width,
                height - TabNavigationBar.HEIGHT - FOOTER));
        tabNavigationBar.selectTab(0, false);
    }

    /** Goes back to the screen it was opened from. */
    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    /** One of the game's own tabs, by title only. */
    private record PlainTab(String title) implements Tab {
        @Override
        public Component getTabTitle() {
            return Component.literal(title);
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {
        }

        @Override
        public void doLayout(ScreenRectangle rectangle) {
        }
    }
}
