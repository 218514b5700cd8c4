// Stand-in for Minecraft's AbstractButton, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget pressed by a click; draws as a flat box with its message centred. */
public abstract class AbstractButton extends AbstractWidget {

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int fill = !active ? 0xFF2A2A2A : isHovered ? 0xFF7A7A7A : 0xFF555555;
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
        Font font = Minecraft.getInstance().font;
        guiGraphics.drawCenteredString(font, getMessage(), getX() + width / 2,
                getY() + (height - font.lineHeight) / 2 + 1, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
