/*
 * Turns a zone-entry toast from the server into a popup. The category index picks the colours and
 * which payload text is shown, then the title and body go to Notifications.
 */
package com.callaria.client;

import com.callaria.network.RouteToastPayload;
import com.callaria.route.ZonePaint;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Renders a server-pushed zone toast as a client {@link Notifications} popup. */
public final class RouteToastClient {

    private RouteToastClient() {}

    public static void show(Minecraft client, RouteToastPayload payload) {
        ZonePaint.Category[] kinds = ZonePaint.Category.values();
        // An index outside the enum, such as -1 or one past the last constant, is treated as AREA
        // instead of throwing.
        ZonePaint.Category kind = payload.category() >= 0 && payload.category() < kinds.length
                ? kinds[payload.category()] : ZonePaint.Category.AREA;
        Component title;
        Component body;
        switch (kind) {
            case CITY -> {
                title = Component.literal(payload.title())
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
                // City toasts use a fixed translated body; the payload's body text is not read
                // here.
                body = Component.translatable("message.routes.zone_enter.city")
                        .withStyle(ChatFormatting.GRAY);
            }
            case ROUTE -> {
                title = Component.literal(payload.title())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
                body = Component.literal(payload.body());
            }
            default -> {
                // AREA lands here. An empty title stands for open wilderness, and the body stays
                // empty.
                title = (payload.title().isEmpty()
                        ? Component.translatable("message.routes.zone.wilderness")
                        : Component.literal(payload.title())).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
                body = Component.empty();
            }
        }
        Notifications.show(client, title, body);
    }
}
