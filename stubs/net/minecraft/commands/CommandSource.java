// Stand-in for Minecraft's CommandSource, written for this project: only what the mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Where a command's feedback goes (a player's chat, the console). A test can implement it to
 * capture what a command says.
 */
public interface CommandSource {
    void sendSystemMessage(Component message);

    /** Whether success feedback is wanted. */
    boolean acceptsSuccess();

    /** Whether failure messages are wanted. */
    boolean acceptsFailure();
}
