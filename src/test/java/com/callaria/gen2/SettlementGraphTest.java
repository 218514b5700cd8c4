package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.RoutesConfig;

import dev.architectury.platform.Platform;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The road graph gen-2 builds between settlements (network revision 3, default config). */
class SettlementGraphTest {
    private static final ResourceLocation VILLAGES = ResourceLocation.withDefaultNamespace("villages");

    @TempDir
    static Path game;

    @BeforeAll
    static void config() {
        // Set before the config is registered, so the game folder it resolves against is this temp
        // directory.
        System.setProperty(Platform.GAME_FOLDER_PROPERTY, game.toString());
        AutoConfig.register(RoutesConfig.class, GsonConfigSerializer::new);
        // Fixed at 3 for every test here, the revision the class is about.
        Gen2Progress.setNetworkRevision(3);
    }

    private static SettlementScanner.Settlement town(int x, int z) {
        return new SettlementScanner.Settlement(x, z, VILLAGES);
    }

    @Test
    void nearbySettlementsMergeIntoOneNode() {
        // Towns 60 blocks apart fold into one node, and the one 340 blocks further stays apart,
        // leaving two nodes.
        assertEquals(2, SettlementGraph.clusterNodes(List.of(town(0, 0), town(60, 0), town(400, 0))).size());
    }

    @Test
    void neighboursLinkFarTownsFallBackAndTheFarthestStayAlone() {
        // In a row a-b-c only neighbours link; d, past the 1600-block limit but within twice it,
        // falls back to its nearest town; e, beyond twice the limit, stays unlinked. Pairs are
        // read by town, as a fork node stands for the town it leaves.
        List<SettlementGraph.Edge> edges = SettlementGraph.buildMutual(
                List.of(town(0, 0), town(400, 0), town(800, 0), town(0, 2500), town(10000, 0)), 4, 1600);
        Set<String> pairs = new HashSet<>();
        // Each edge becomes "x,z-x,z" from its towns' coordinates; has() checks both orders, so
        // edge direction is not asserted.
        for (SettlementGraph.Edge e : edges) pairs.add(e.a().townX() + "," + e.a().townZ() + "-" + e.b().townX() + "," + e.b().townZ());
        assertTrue(has(pairs, "0,0", "400,0") && has(pairs, "400,0", "800,0") && has(pairs, "0,2500", "0,0"), pairs.toString());
        assertTrue(!has(pairs, "0,0", "800,0") && pairs.stream().noneMatch(p -> p.contains("10000,0")), pairs.toString());
    }

    private static boolean has(Set<String> pairs, String a, String b) {
        return pairs.contains(a + "-" + b) || pairs.contains(b + "-" + a);
    }
}
