/*
 * Lays out a panel centred on screen and wires every widget to MapSettingsCommand, which saves
 * each change as it happens. init computes the panel corner into left and top, and
 * renderBackground and render reuse it. Widgets take their starting states from the live config
 * each time init runs.
 */
package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Map settings screen in two columns: the paint switch and waypoint grouping on top, then one row
 *  per map category with an opacity slider and a colour cycle. Every control routes through
 *  {@link MapSettingsCommand}; Done closes the screen. */
public final class MapSettingsScreen extends Screen {

    /**
     * All sizes are in pixels. ROWS counts the top row, the three category rows and the Done row,
     * so it is 5.
     */
    private static final int COLUMN = 150, ROW = 20, GAP = 4, TITLE = 16, PAD = 8, ROWS = 5;

    private int left, top;

    public MapSettingsScreen() { super(Component.translatable("screen.routes.map.title")); }

    private static int panelWidth() { return COLUMN * 2 + GAP; }
    /**
     * Gives 16 + 5 * 20 + 4 * 4 = 132 pixels; panelWidth gives 150 * 2 + 4 = 304.
     */
    private static int panelHeight() { return TITLE + ROWS * ROW + (ROWS - 1) * GAP; }

    @Override
    protected void init() {
        RoutesConfig cfg = Routes.cfg();
        // Centres the panel. On a 480 by 270 screen, left = (480 - 304) / 2 = 88 and top = (270 -
        // 132) / 2 = 69.
        left = (width - panelWidth()) / 2;
        top = (height - panelHeight()) / 2;

        int x0 = left, x1 = left + COLUMN + GAP;
        int y = top + TITLE;

        // Top row: the paint switch and the waypoint grouping, one per column.
        addRenderableWidget(CycleButton.onOffBuilder(cfg.xaero_chunk_paint)
                .create(x0, y, COLUMN, ROW, Component.translatable("screen.routes.map.paint"),
                        (btn, on) -> MapSettingsCommand.paint(on)));
        addRenderableWidget(CycleButton.builder(
                        (RoutesConfig.WaypointGrouping g) ->
                                Component.translatable("screen.routes.map.waypoints." + g.name().toLowerCase(Locale.ROOT)))
                .withValues(RoutesConfig.WaypointGrouping.values())
                .withInitialValue(cfg.waypoint_grouping)
                .create(x1, y, COLUMN, ROW, Component.translatable("screen.routes.map.waypoints"),
                        (btn, mode) -> MapSettingsCommand.grouping(mode)));
        y += ROW + GAP;

        // One row per category: opacity slider (left), colour cycle (right).
        for (MapSettingsCommand.Category category : MapSettingsCommand.Category.values()) {
            String name = category.name().toLowerCase(Locale.ROOT);
            // A one-element array lets the slider's own callback read it back. The lambda is
            // created before the slider exists, and a captured local must be effectively final.
            final IntSlider[] slider = new IntSlider[1];
            slider[0] = new IntSlider(x0, y, COLUMN, ROW,
                    "screen.routes.map.opacity." + name, 0, 100, opacityOf(cfg, category),
                    () -> MapSettingsCommand.opacity(category, slider[0].getIntValue()));
            addRenderableWidget(slider[0]);
            addRenderableWidget(CycleButton.builder(
                            (RoutesConfig.MapColor c) ->
                                    Component.literal(prettyName(c)).setStyle(Style.EMPTY.withColor(TextColor.fromRgb(c.rgb))))
                    .withValues(RoutesConfig.MapColor.values())
                    .withInitialValue(colourOf(cfg, category))
                    .create(x1, y, COLUMN, ROW, Component.translatable("screen.routes.map.colour." + name),
                            (btn, colour) -> MapSettingsCommand.colour(category, colour)));
            // Each row advances y by 24 pixels, so after the loop y points at the row for Done.
            y += ROW + GAP;
        }

        // Centres Done under the grid: x = left + (304 - 150) / 2 = left + 77.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> onClose())
                .bounds(left + (panelWidth() - COLUMN) / 2, y, COLUMN, ROW).build());
    }

    /** Translucent dark panel drawn behind the widgets. */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Extends the fill PAD pixels beyond the panel on each side. The colour is ARGB, with
        // alpha 0xC0 (192 of 255) over near-black.
        context.fill(left - PAD, top - PAD, left + panelWidth() + PAD, top + panelHeight() + PAD, 0xC0101010);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        // Drawn after super.render so the title sits on top. At top + 2 it falls inside the
        // 16-pixel TITLE strip above the first row.
        context.drawCenteredString(font, title, width / 2, top + 2, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** The current opacity for a category, in whole percent. */
    private static int opacityOf(RoutesConfig cfg, MapSettingsCommand.Category category) {
        // The switch covers all three categories, so adding a category without a case here fails
        // to compile.
        return switch (category) {
            case CITY -> cfg.chunk_paint_city_opacity;
            case ROUTE -> cfg.chunk_paint_route_opacity;
            case AREA -> cfg.chunk_paint_area_opacity;
        };
    }

    /** The field {@link MapSettingsCommand#colour} edits for a category; see {@link #opacityOf}. */
    private static RoutesConfig.MapColor colourOf(RoutesConfig cfg, MapSettingsCommand.Category category) {
        return switch (category) {
            case CITY -> cfg.map_color_city;
            case ROUTE -> cfg.map_color_route;
            case AREA -> cfg.map_color_area;
        };
    }

    /** {@code BLUE} to {@code Blue}. */
    private static String prettyName(RoutesConfig.MapColor c) {
        // Upper-cases nothing; only the tail is lowered, so an underscore in a name stays in
        // place.
        String n = c.name();
        return n.charAt(0) + n.substring(1).toLowerCase(Locale.ROOT);
    }
}
