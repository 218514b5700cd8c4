/*
 * Starts the game through Main.launch, feeding the given console lines as standard input, and
 * returns everything the game printed to System.out. The game folder reaches the game through a
 * system property, and the short play form puts the world in that folder's world subfolder. Output
 * is captured as UTF-8, then echoed to the real console.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** Runs the stand-in game as the README starts it, with console lines, and returns what it printed. */
public final class GameRun {
    private GameRun() {}

    public static String play(Path gameFolder, long seed, List<String> mods, boolean server, String... lines)
            throws Exception {
        return play(gameFolder, new Main.Options(seed, gameFolder.resolve("world"), mods, server), lines);
    }

    /** The same with every start option, e.g. {@code --create}. */
    public static String play(Path gameFolder, Main.Options options, String... lines) throws Exception {
        System.setProperty(dev.architectury.platform.Platform.GAME_FOLDER_PROPERTY, gameFolder.toString());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            String input = String.join("\n", lines) + "\n";
            Main.launch(options, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        } finally {
            // Restored in finally so that a failing launch does not leave System.out pointing at
            // the buffer; on failure the captured text is neither echoed nor returned.
            System.setOut(out);
        }
        String printed = captured.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }
}
