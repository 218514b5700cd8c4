// Stand-in for Minecraft's Toast, written for this project: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

/** A popup in the corner of the screen. Toasts with the same token replace each other. */
public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }
}
