// Stand-in for Minecraft's SignText, written for this project: only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

/** The four lines on one face of a sign. Immutable: setMessage gives a new text. */
public class SignText {
    private static final int LINES = 4;
    /**
     * This holds lines only; Minecraft's SignText also keeps a colour and a glowing flag.
     */
    private final Component[] messages;

    /** Four empty lines. */
    public SignText() {
        this(emptyLines());
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    private static Component[] emptyLines() {
        Component[] lines = new Component[LINES];
        for (int i = 0; i < LINES; i++) {
            lines[i] = Component.empty();
        }
        return lines;
    }

    /** The line (0..3); stand-in: no chat filter, so the filtered line is the same line. */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    /** This text with line {@code line} (0..3) replaced. */
    public SignText setMessage(int line, Component message) {
        Component[] copy = Arrays.copyOf(messages, LINES);
        copy[line] = message;
        return new SignText(copy);
    }
}
