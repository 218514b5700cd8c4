package com.callaria.client;

import com.callaria.Routes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.highlight.AbstractHighlighter;
import xaero.common.minimap.highlight.HighlighterRegistry;
import xaero.common.minimap.write.MinimapWriter;

/**
 * Paints route chunks onto the Xaero minimap by planting a {@link RouteChunkHighlighter}
 * into Xaero's {@code HighlighterRegistry}. It only uses the {@code AbstractHighlighter}
 * type and the registry/refresh entry points.
 *
 * Everything is reflective and best-effort (never fatal): any failure is logged as a warning
 * and the paint quietly does nothing.
 */
final class XaeroChunkPaint {
    private XaeroChunkPaint() {}

    /**
     * Cached after the first lookup so each later call skips the reflective field search; stays
     * null until a writer has been seen.
     */
    private static Field registryField;      // MinimapWriter.highlighterRegistry
    private static Field listField;          // HighlighterRegistry.highlighters
    private static RouteChunkHighlighter highlighter;
    /**
     * Identity of the registry already handled; a new registry instance (for example after a world
     * change) makes ensureRegistered plant the highlighter again.
     */
    private static HighlighterRegistry lastRegistry;

    /**
     * Asks Xaero's dimension highlight handler to recompute its highlighted chunks, so the
     * minimap picks up the current paint. Does nothing while the session, processor, writer or
     * handler isn't available.
     */
    static void requestRefresh() {
        try {
            XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
            if (session == null || session.getMinimapProcessor() == null) return;
            MinimapWriter writer = session.getMinimapProcessor().getMinimapWriter();
            if (writer == null || writer.getDimensionHighlightHandler() == null) return;
            writer.getDimensionHighlightHandler().requestRefresh();
        } catch (Throwable t) {
            Routes.LOGGER.warn("[Routes] Could not refresh the Xaero minimap paint: {}", t.toString());
        }
    }

    /**
     * Adds our highlighter to Xaero's registry if it isn't already there for the current
     * registry instance. Cheap; does nothing when the registry is unchanged.
     */
    static void ensureRegistered() {
        try {
            XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
            if (session == null || session.getMinimapProcessor() == null) return;
            MinimapWriter writer = session.getMinimapProcessor().getMinimapWriter();
            if (writer == null) return;

            if (registryField == null) {
                registryField = MinimapWriter.class.getDeclaredField("highlighterRegistry");
                registryField.setAccessible(true);
            }
            HighlighterRegistry registry = (HighlighterRegistry) registryField.get(writer);
            // Identity comparison: the same registry object is skipped even if its list was since
            // replaced, which keeps repeated calls to one field read.
            if (registry == null || registry == lastRegistry) return; // not ready / already done

            if (highlighter == null) highlighter = new RouteChunkHighlighter();
            if (listField == null) {
                listField = HighlighterRegistry.class.getDeclaredField("highlighters");
                listField.setAccessible(true);
            }
            @SuppressWarnings("unchecked")
            List<AbstractHighlighter> current = (List<AbstractHighlighter>) listField.get(registry);
            // contains() guards against adding a second copy when the registry is unchanged but
            // lastRegistry was reset or never recorded.
            if (current == null || !current.contains(highlighter)) {
                // Replace the list with a mutable copy that includes our highlighter.
                List<AbstractHighlighter> mutable = new ArrayList<>(current == null ? List.of() : current);
                mutable.add(highlighter);
                listField.set(registry, mutable);
                // Refresh right away so the new highlighter's chunks show without waiting for
                // Xaero's next recompute.
                if (writer.getDimensionHighlightHandler() != null) {
                    writer.getDimensionHighlightHandler().requestRefresh();
                }
                Routes.LOGGER.info("[Routes] Xaero chunk-paint highlighter registered.");
            }
            // Recorded only after success; any exception above leaves it unchanged so the next
            // call retries.
            lastRegistry = registry;
        } catch (Throwable t) {
            Routes.LOGGER.warn("[Routes] Could not register Xaero chunk highlighter: {}", t.toString());
        }
    }
}
