// Stand-in for Minecraft's LocalPlayer, written for this project: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The client's own player. Messages go to the client's action bar or chat. */
public class LocalPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows {@code message} on the action bar when {@code actionBar}, else as a chat line. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }
}
