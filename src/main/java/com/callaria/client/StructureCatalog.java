package com.callaria.client;

import com.callaria.gen2.SettlementScanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Lists the world's loaded structure registry as selectable entries, ordered with
 * the {@code minecraft} namespace first and settlements ahead of everything else
 * within each namespace.
 *
 * <p>An entry is a settlement when it is tagged {@code minecraft:village} or its path
 * contains {@code village}/{@code town}/{@code city}/{@code cities} (paths with
 * {@code ancient}/{@code mineshaft}/{@code ruin} never are), and carries a
 * {@code landmark} flag from {@link SettlementScanner#landmarkByNature}.
 */
public final class StructureCatalog {

    /** {@code settlement}: classified as a settlement. {@code landmark}: flagged as a
     *  landmark by the structure's nature. */
    public record Entry(String id, String label, String namespace, boolean settlement,
            boolean landmark) {}

    private static final TagKey<Structure> VILLAGE_TAG = TagKey.create(
            Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("minecraft", "village"));

    private StructureCatalog() {}

    /** Every loaded structure, namespace-grouped ({@code minecraft} first, then
     *  alphabetical), settlements first within each namespace, then alphabetical by
     *  raw id. Empty when the parent screen isn't a create-world screen or the
     *  registry isn't reachable. */
    public static List<Entry> of(Screen parent) {
        Registry<Structure> registry;
        if (parent instanceof CreateWorldScreen cws) {
            try {
                // Any failure to reach the world-gen registry gives an empty list rather than an
                // error.
                registry = cws.getUiState().getSettings().worldgenLoadContext()
                        .registryOrThrow(Registries.STRUCTURE);
            } catch (Throwable ignored) {
                return List.of();
            }
        } else {
            return List.of();
        }

        List<Entry> out = new ArrayList<>();
        for (Holder.Reference<Structure> entry : registry.holders().toList()) {
            ResourceLocation id = entry.key().location();
            out.add(new Entry(id.toString(), label(id), id.getNamespace(),
                    isSettlement(entry, id), SettlementScanner.landmarkByNature(entry)));
        }
        out.sort(Comparator
                .comparing((Entry e) -> e.namespace().equals("minecraft") ? "" : e.namespace())
                // settlements first, within each namespace
                .thenComparing(e -> !e.settlement())
                .thenComparing(Entry::id));
        // The list returned is unmodifiable.
        return List.copyOf(out);
    }

    /** Settlement by the {@code minecraft:village} tag, otherwise by path keywords. */
    private static boolean isSettlement(Holder<Structure> entry, ResourceLocation id) {
        String p = id.getPath();
        // The exclusion keywords are checked first, so a path such as "village_ruins" is never a
        // settlement, even with the village tag.
        if (p.contains("ancient") || p.contains("mineshaft") || p.contains("ruin")) {
            return false;
        }
        try {
            // Tag lookup can throw when tags are not bound yet. The path keywords are then the
            // only test.
            if (entry.is(VILLAGE_TAG)) {
                return true;
            }
        } catch (Throwable ignored) {
            // tag resolution unavailable here — fall back to the path keywords
        }
        return p.contains("village") || p.contains("town") || p.contains("city")
                || p.contains("cities");
    }

    /** Humanised id: title-case words, spaces instead of underscores. */
    private static String label(ResourceLocation id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            // Empty pieces come from doubled, leading or trailing underscores.
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // A path made only of underscores falls back to the raw path.
        return sb.length() == 0 ? id.getPath() : sb.toString();
    }

}
