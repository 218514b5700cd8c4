// Stand-in for Minecraft's SystemToast, written for this project: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/**
 * A text toast: a title and an optional message. Each time one is shown it is written to standard
 * output as {@code [toast] title — message}.
 */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows the toast of this id again with new text, or adds it when there is none. */
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        SystemToast toast = toasts.getToast(SystemToast.class, id);
        if (toast == null) {
            toast = new SystemToast(id, title, message);
            toasts.addToast(toast);
        } else {
            toast.reset(title, message);
        }
        toast.announce();
    }

    public void reset(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    private void announce() {
        System.out.println("[toast] " + title.getString() + (message == null ? "" : " — " + message.getString()));
    }

    /** Which kind of system toast; one toast per id is shown at a time. */
    public static class SystemToastId {
        /**
         * Ids here carry no display time; the game's ids also set how long their toast stays.
         */
        public static final SystemToastId NARRATOR_TOGGLE = new SystemToastId();
    }
}
