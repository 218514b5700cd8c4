// Stand-in for Minecraft's EditBox, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. Every change of its text is passed to the responder. When focused,
 * typed characters are added at the end and Backspace removes the last one.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Text longer than the new limit is cut to it. */
    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /** Sets the text, cut to the maximum length. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active || !visible || Character.isISOControl(codePoint)
                || value.length() >= maxLength) {
            return false;
        }
        // Appends at the end; the game inserts at the cursor.
        value = value + codePoint;
        onValueChange(value);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; the game also takes Delete, arrows, Home, End and clipboard
        // keys.
        if (!isFocused() || !active || !visible || keyCode != InputConstants.KEY_BACKSPACE
                || value.isEmpty()) {
            return false;
        }
        value = value.substring(0, value.length() - 1);
        onValueChange(value);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        guiGraphics.enableScissor(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1);
        guiGraphics.drawString(font, value, getX() + 4, getY() + (height - font.lineHeight) / 2 + 1,
                0xE0E0E0);
        guiGraphics.disableScissor();
    }
}
