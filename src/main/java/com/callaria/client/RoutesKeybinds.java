package com.callaria.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.callaria.Routes;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Routes client keybinds (category "Routes"):
 * <ul>
 *   <li><b>Toggle Routes map paint</b> (unbound by default) — flips the map
 *       chunk paint via {@code MapSettingsCommand.paint}.</li>
 * </ul>
 */
public final class RoutesKeybinds {

    private RoutesKeybinds() {}

    private static KeyMapping togglePaint;

    public static void register() {
        // A key code of -1 leaves the key unbound by default.
        togglePaint = new KeyMapping("key.routes.toggle_paint",
                InputConstants.Type.KEYSYM, -1, "key.categories.routes");
        KeyMappingRegistry.register(togglePaint);
        ClientTickEvent.CLIENT_POST.register(RoutesKeybinds::tick);
    }

    private static void tick(Minecraft client) {
        // The tick can run before registration or while no player is in the world.
        if (togglePaint == null || client.player == null) {
            return;
        }
        // Count clicks and act on parity: an even number of presses this tick
        // leaves the paint as it was.
        int presses = 0;
        while (togglePaint.consumeClick()) {
            presses++;
        }
        // With an odd count the setting flips once, so three presses act like one.
        if (presses % 2 == 0) {
            return;
        }
        // The new state is the negation of the current config, so the toggle follows changes made
        // through other paths.
        boolean enabled = !Routes.cfg().xaero_chunk_paint;
        MapSettingsCommand.paint(enabled);
        client.player.displayClientMessage(Component.translatable(enabled
                ? "message.routes.paint.on" : "message.routes.paint.off")
                .withStyle(ChatFormatting.GRAY), true);
    }
}
