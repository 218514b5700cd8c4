// Stand-in for Minecraft's AbstractSliderButton, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A slider holding a value in 0..1. A click sets the value from the mouse position along the
 * track; a changed value calls {@link #applyValue}, then {@link #updateMessage} runs.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** Width of the handle in pixels. */
    private static final int HANDLE_WIDTH = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The handle's centre follows the mouse; the track runs from x + 4 to x + width - 4.
        setValue((mouseX - (getX() + HANDLE_WIDTH / 2)) / (width - HANDLE_WIDTH));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF303030);
        int handleX = getX() + (int) (value * (width - HANDLE_WIDTH));
        guiGraphics.fill(handleX, getY(), handleX + HANDLE_WIDTH, getBottom(),
                isHovered ? 0xFFB0B0B0 : 0xFF8A8A8A);
        Font font = Minecraft.getInstance().font;
        guiGraphics.drawCenteredString(font, getMessage(), getX() + width / 2,
                getY() + (height - font.lineHeight) / 2 + 1, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
