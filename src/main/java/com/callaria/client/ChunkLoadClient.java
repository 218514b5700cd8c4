package com.callaria.client;

import com.callaria.network.ChunkLoadProgressPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side handler for {@link ChunkLoadProgressPayload}: shows the streamer's progress on the
 * action bar and reloads the map when a run ends.
 */
public final class ChunkLoadClient {
    private ChunkLoadClient() {}

    public static void update(ChunkLoadProgressPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        int done = payload.done(), total = payload.total();
        // Checked before the percentage, so an end marker never divides by zero.
        if (total == 0) {
            // A total of zero marks the end of a run.
            RouteMapClient.reload();
            client.player.displayClientMessage(
                    Component.translatable("message.routes.chunkload.ended", done).withStyle(ChatFormatting.GRAY),
                    true);
        } else {
            // Integer percent rounded down, e.g. 37 of 120 gives 30. The max(1, …) only guards the
            // divisor; done*100 overflows past about 21 million.
            int pct = done * 100 / Math.max(1, total);
            client.player.displayClientMessage(
                    Component.translatable("message.routes.chunkload.progress", done, total, pct)
                             .withStyle(ChatFormatting.AQUA),
                    true);
        }
    }
}
