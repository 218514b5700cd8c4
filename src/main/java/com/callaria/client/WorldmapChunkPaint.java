/*
 * Keeps a single route highlighter inside the current Xaero World Map highlighter registry, using
 * reflection on its private list. It is called repeatedly from the client tick and walks from
 * session to processor to registry. It does nothing while any of these is missing or the registry
 * is the one already handled; otherwise it appends the highlighter once.
 */
package com.callaria.client;

import com.callaria.Routes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.core.XaeroWorldMapCore;
import xaero.map.highlight.AbstractHighlighter;
import xaero.map.highlight.HighlighterRegistry;

/**
 * Adds {@link WorldmapRouteChunkHighlighter} to Xaero World Map's
 * {@code HighlighterRegistry} through its private {@code highlighters} list,
 * re-adding it whenever a new registry appears.
 *
 * <p>Any failure is logged as a warning instead of crashing.
 */
final class WorldmapChunkPaint {

    private WorldmapChunkPaint() {}

    private static Field listField;
    private static WorldmapRouteChunkHighlighter highlighter;
    private static HighlighterRegistry lastRegistry;

    static void ensureRegistered() {
        try {
            WorldMapSession session = XaeroWorldMapCore.currentSession;
            if (session == null) {
                return;
            }
            MapProcessor processor = session.getMapProcessor();
            if (processor == null) {
                return;
            }
            HighlighterRegistry registry = processor.getHighlighterRegistry();
            // This is an identity comparison, so only a registry object not handled before is
            // processed. lastRegistry is set only at the end, so a pass that throws is retried on
            // the next call.
            if (registry == null || registry == lastRegistry) {
                return;
            }
            if (highlighter == null) {
                highlighter = new WorldmapRouteChunkHighlighter();
            }
            if (listField == null) {
                listField = HighlighterRegistry.class.getDeclaredField("highlighters");
                listField.setAccessible(true);
            }
            @SuppressWarnings("unchecked")
            List<AbstractHighlighter> current = (List<AbstractHighlighter>) listField.get(registry);
            if (current == null || !current.contains(highlighter)) {
                // The list is copied and replaced rather than added to in place, so this works
                // even if the registry holds an unmodifiable list. The contains check keeps a
                // second copy of the highlighter out.
                List<AbstractHighlighter> mutable = new ArrayList<>(current == null ? List.of() : current);
                mutable.add(highlighter);
                listField.set(registry, mutable);
                Routes.LOGGER.info("[Routes] Xaero WORLD MAP chunk-paint highlighter registered.");
            }
            lastRegistry = registry;
        } catch (Throwable t) {
            Routes.LOGGER.warn("[Routes] Could not register Xaero world-map chunk highlighter: {}", t.toString());
        }
    }
}
