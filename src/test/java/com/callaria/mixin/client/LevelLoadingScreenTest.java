package com.callaria.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;
import standin.Main;

/** Job 27: the loading screen shows the spawn chunks as two towns joined by a road. */
class LevelLoadingScreenTest {
    @TempDir
    Path game;

    @Test
    void twoTownsJoinedByTheProgressRoad() throws Exception {
        // The screenshot path is relative; it is read back from the game folder below.
        GameRun.play(game, new Main.Options(42L, game.resolve("world"), List.of(), false, false,
                Path.of("loading.png")), "stop");

        BufferedImage shot = ImageIO.read(game.resolve("loading.png").toFile());
        // The image centre is where the road between the two towns is checked.
        int x = shot.getWidth() / 2, y = shot.getHeight() / 2;
        // Spawn is ready: the road is tan all along, each town's chunks white, 30 px either side.
        assertEquals(0xFFB08A55, shot.getRGB(x, y));
        assertEquals(0xFFFFFFFF, shot.getRGB(x - 30, y));
        assertEquals(0xFFFFFFFF, shot.getRGB(x + 30, y));
    }
}
