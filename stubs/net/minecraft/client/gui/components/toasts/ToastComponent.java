// Stand-in for Minecraft's ToastComponent, written for this project: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** The client's toasts, in the order added. */
public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
    }

    public synchronized void addToast(Toast toast) {
        // Toasts are never removed here, unlike the game.
        toasts.add(toast);
    }

    /** The toast of this class with this token, or null. */
    public synchronized <T extends Toast> T getToast(Class<? extends T> toastClass, Object token) {
        for (Toast toast : toasts) {
            if (toastClass.isInstance(toast) && toast.getToken().equals(token)) {
                return toastClass.cast(toast);
            }
        }
        return null;
    }
}
