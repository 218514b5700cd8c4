package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Shows a transient event on the surface the player picked in the config: toast, title
 * announcement or chat.
 */
public final class Notifications {
    private Notifications() {}

    /**
     * Announce an event through the player's chosen surface; with no preference set, a toast is
     * used. An empty body is left out.
     */
    public static void show(Minecraft client, Component title, Component body) {
        // May be null when the config lacks the field; falls back to toast.
        RoutesConfig.ZoneNotification style = Routes.cfg().zone_notification;
        boolean hasBody = !body.getString().isEmpty();
        switch (style == null ? RoutesConfig.ZoneNotification.TOAST : style) {
            case TOAST ->
                SystemToast.addOrUpdate(client.getToasts(), SystemToast.SystemToastId.NARRATOR_TOGGLE,
                        title, hasBody ? body : null);
            case ANNOUNCEMENT -> {
                // Fade in 5 ticks, hold 40, fade out 10.
                client.gui.setTimes(5, 40, 10);
                client.gui.setTitle(title);
                client.gui.setSubtitle(hasBody ? body : Component.empty());
            }
            case CHAT -> {
                Component line = hasBody
                        ? Component.empty().append(title)
                                .append(Component.literal(" — ").withStyle(ChatFormatting.GRAY))
                                .append(body)
                        : title;
                // Title and body on one line, joined by a grey dash only when there is a body.
                client.gui.getChat().addMessage(line);
            }
        }
    }
}
