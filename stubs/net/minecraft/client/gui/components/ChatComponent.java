// Stand-in for Minecraft's ChatComponent, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat log. Each message is kept and written to standard output as {@code [chat] …}. */
public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
    }

    public void addMessage(Component message) {
        allMessages.add(message);
        System.out.println("[chat] " + message.getString());
    }
}
