/*
 * Supplies Xaero World Map with route-map chunk colours, using the same gate and colour lookup as
 * the minimap highlighter. Region hashes follow the route-map version, so updates and reloads
 * trigger repaints. Each chunk colour is converted to Xaero's RRGGBBAA form, and no tooltip text
 * is offered.
 */
package com.callaria.client;

import com.callaria.Routes;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.highlight.ChunkHighlighter;

/**
 * Tints explored chunks with the zone colors from the server's route map, via
 * Xaero World Map's highlighter API.
 */
final class WorldmapRouteChunkHighlighter extends ChunkHighlighter {

    WorldmapRouteChunkHighlighter() {
        super(true);
    }

    private static boolean active(ResourceKey<Level> dim) {
        return Routes.cfg().xaero_chunk_paint
                && Level.OVERWORLD.equals(dim)
                && RouteMapClient.hasData();
    }

    @Override
    public int calculateRegionHash(ResourceKey<Level> dim, int regionX, int regionZ) {
        // The route-map version changes on every update, forcing a redraw.
        return active(dim) ? RouteMapClient.version() : 0;
    }

    @Override
    public boolean regionHasHighlights(ResourceKey<Level> dim, int regionX, int regionZ) {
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
        // Returns null for an untinted chunk, as for an inactive dimension; otherwise every slot
        // of the inherited resultStore gets the one colour.
        int color = RouteMapClient.xaeroColorAt(chunkX, chunkZ);
        if (color == 0) {
            return null;
        }
        for (int i = 0; i < resultStore.length; i++) {
            resultStore[i] = color;
        }
        return resultStore;
    }

    @Override
    public Component getChunkHighlightSubtleTooltip(ResourceKey<Level> dim, int chunkX, int chunkZ) {
        return null;
    }

    @Override
    public Component getChunkHighlightBluntTooltip(ResourceKey<Level> dim, int chunkX, int chunkZ) {
        return null;
    }

    @Override
    public void addMinimapBlockHighlightTooltips(List<Component> tooltips, ResourceKey<Level> dim,
            int x, int z, int y) {
    }
}
