// Stand-in for Minecraft's Gui (the in-game overlay), written for this project: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * The in-game overlay: chat, action bar and titles. What it is asked to show is kept and written
 * to standard output as one line ({@code [actionbar] …}, {@code [title] …}, {@code [subtitle] …}).
 */
public class Gui {
    private final ChatComponent chat;
    private Component overlayMessage;
    private Component title;
    private Component subtitle;
    /** Title timings in ticks. */
    private int titleFadeInTime;
    private int titleStayTime;
    private int titleFadeOutTime;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        System.out.println("[actionbar] " + message.getString());
    }

    /** Negative values leave that timing as it was. */
    public void setTimes(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) {
            titleFadeInTime = fadeIn;
        }
        if (stay >= 0) {
            titleStayTime = stay;
        }
        if (fadeOut >= 0) {
            titleFadeOutTime = fadeOut;
        }
    }

    public void setTitle(Component title) {
        // Nothing times the title out here. In Minecraft, setting a title starts its fade-in, stay
        // and fade-out timer.
        this.title = title;
        System.out.println("[title] " + title.getString());
    }

    /** An empty subtitle shows nothing, so it prints no line. */
    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
        String text = subtitle.getString();
        if (!text.isEmpty()) {
            System.out.println("[subtitle] " + text);
        }
    }
}
