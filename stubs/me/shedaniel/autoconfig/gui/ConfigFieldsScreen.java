// Stand-in for Cloth Config's generated config screen, written for this project: lists the fields only.
package me.shedaniel.autoconfig.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * One line per public instance field, {@code name = value}, in columns, and a Done button that
 * returns to the parent screen. Values are shown, not edited.
 */
public final class ConfigFieldsScreen extends Screen {
    private static final int TOP = 20, ROW = 12, GAP = 4, MARGIN = 10, DONE_WIDTH = 150, DONE_HEIGHT = 20;

    private final Screen parent;
    private final Object config;

    public ConfigFieldsScreen(Screen parent, String name, Object config) {
        super(Component.literal(name));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void init() {
        List<String> lines = new ArrayList<>();
        for (Field field : config.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                lines.add(field.getName() + " = " + field.get(config));
            } catch (IllegalAccessException e) {
                lines.add(field.getName() + " = ?");
            }
        }
        int bottom = height - DONE_HEIGHT - 2 * GAP;
        int rows = Math.max(1, (bottom - TOP) / ROW);
        int columns = Math.max(1, (lines.size() + rows - 1) / rows);
        int columnWidth = (width - 2 * MARGIN) / columns;
        for (int i = 0; i < lines.size(); i++) {
            int x = MARGIN + (i / rows) * columnWidth;
            int y = TOP + (i % rows) * ROW;
            addRenderableWidget(Button.builder(Component.literal(lines.get(i)), button -> {})
                    .bounds(x, y, columnWidth - GAP, ROW).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds((width - DONE_WIDTH) / 2, height - DONE_HEIGHT - GAP, DONE_WIDTH, DONE_HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, (TOP - 8) / 2, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
