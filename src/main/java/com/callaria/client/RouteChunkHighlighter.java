/*
 * Paints Xaero minimap chunks with the route-map tint. Each hook first checks the same gate: chunk
 * paint is enabled in config, the dimension is the overworld, and the client holds some route or
 * baked-map data. It then asks RouteMapClient for the chunk's colour, and a zero colour means the
 * chunk is left unpainted.
 */
package com.callaria.client;

import com.callaria.Routes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.common.minimap.highlight.ChunkHighlighter;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

/**
 * Tints explored chunks with the zone colours from the server's route map, via
 * Xaero Minimap's highlighter API.
 */
final class RouteChunkHighlighter extends ChunkHighlighter {

    RouteChunkHighlighter() {
        super(true);
    }

    private static boolean active(ResourceKey<Level> dim) {
        return Routes.cfg().xaero_chunk_paint
                && Level.OVERWORLD.equals(dim)
                && RouteMapClient.hasData();
    }

    @Override
    public boolean regionHasHighlights(ResourceKey<Level> dim, int regionX, int regionZ) {
        // Every overworld region is reported as possibly highlit; the per-chunk colour lookup
        // decides which chunks actually get paint.
        return active(dim);
    }

    @Override
    public boolean chunkIsHighlit(ResourceKey<Level> dim, int chunkX, int chunkZ) {
        return active(dim) && RouteMapClient.colorAt(chunkX, chunkZ) != 0;
    }

    @Override
    protected int[] getColors(ResourceKey<Level> dim, int chunkX, int chunkZ) {
        if (!active(dim)) {
            return null;
        }
        // xaeroColorAt rotates ARGB into RRGGBBAA, so 0x80FF0000 becomes 0xFF000080; the result is
        // zero only when the ARGB colour is zero.
        int color = RouteMapClient.xaeroColorAt(chunkX, chunkZ);
        if (color == 0) {
            return null;
        }
        if (!firstPaintLogged) {
            firstPaintLogged = true;
            Routes.LOGGER.info("[Routes] Xaero chunk-paint is rendering (first tinted chunk at {}, {}).",
                    chunkX, chunkZ);
        }
        for (int i = 0; i < resultStore.length; i++) {
            resultStore[i] = color;
        }
        return resultStore;
    }

    private static boolean firstPaintLogged;

    @Override
    public void addChunkHighlightTooltips(InfoDisplayCompiler compiler, ResourceKey<Level> dim,
            int chunkX, int chunkZ, int sectionY) {
        // No tooltip.
    }
}
