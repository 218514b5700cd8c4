// Stand-in for Cloth Config's generated config screen, written for this project: a plain list of the fields.
package me.shedaniel.autoconfig.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import me.shedaniel.autoconfig.ConfigHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * One line per public instance field, {@code label = value}, in columns, labelled through the
 * config's translation keys; clicking a boolean flips it and clicking an enum steps to its next
 * value. Done saves through the holder and returns to the parent screen.
 */
public final class ConfigFieldsScreen extends Screen {
    private static final int TOP = 20, ROW = 12, GAP = 4, MARGIN = 10, DONE_WIDTH = 150, DONE_HEIGHT = 20;

    private final Screen parent;
    private final String name;
    private final ConfigHolder<?> holder;

    public ConfigFieldsScreen(Screen parent, String name, ConfigHolder<?> holder) {
        super(Component.translatable("text.autoconfig." + name + ".title"));
        this.parent = parent;
        this.name = name;
        this.holder = holder;
    }

    @Override
    protected void init() {
        List<Field> fields = new ArrayList<>();
        for (Field field : holder.getConfig().getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        int bottom = height - DONE_HEIGHT - 2 * GAP;
        int rows = Math.max(1, (bottom - TOP) / ROW);
        int columns = Math.max(1, (fields.size() + rows - 1) / rows);
        int columnWidth = (width - 2 * MARGIN) / columns;
        for (int i = 0; i < fields.size(); i++) {
            int x = MARGIN + (i / rows) * columnWidth;
            int y = TOP + (i % rows) * ROW;
            Field field = fields.get(i);
            addRenderableWidget(Button.builder(label(field), button -> {
                // Each click changes the live config at once, so leaving with Escape keeps the
                // change unsaved, unlike Cloth Config, which applies edits only on save.
                step(field);
                button.setMessage(label(field));
            }).bounds(x, y, columnWidth - GAP, ROW).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> {
            holder.save();
            onClose();
        })
                .bounds((width - DONE_WIDTH) / 2, height - DONE_HEIGHT - GAP, DONE_WIDTH, DONE_HEIGHT).build());
    }

    private Component label(Field field) {
        Object value;
        try {
            value = field.get(holder.getConfig());
        } catch (IllegalAccessException e) {
            value = "?";
        }
        return Component.translatable("text.autoconfig." + name + ".option." + field.getName())
                .append(Component.literal(" = " + value));
    }

    /** Flips a boolean or steps an enum to its next constant; other values stay as they are. */
    private void step(Field field) {
        Object config = holder.getConfig();
        try {
            Object value = field.get(config);
            // Only booleans and enums can be changed here; a click on any other field does
            // nothing, where Cloth Config gives each type its own editor.
            if (value instanceof Boolean on) {
                field.set(config, !on);
            } else if (value instanceof Enum<?> constant) {
                Object[] all = constant.getDeclaringClass().getEnumConstants();
                field.set(config, all[(constant.ordinal() + 1) % all.length]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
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
