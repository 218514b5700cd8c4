// Stand-in for the game's launcher, written for this project: starts the stand-in game with the
// mod installed, as a player starts Minecraft with NeoForge.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * {@code --seed N --world DIR --mods a,b,c [--server]}: the world folder is created (or loaded, keeping
 * its own seed), the mods named are present beside this one, and without {@code --server} the
 * client runs too, as in single player.
 */
public final class Main {
    /** The command-line options. */
    public record Options(long seed, Path world, List<String> mods, boolean server) {}

    private Main() {}

    public static void main(String[] args) throws Exception {
        long seed = new Random().nextLong();
        Path world = Path.of("world");
        List<String> mods = new ArrayList<>();
        boolean server = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--world" -> world = Path.of(args[++i]);
                case "--mods" -> {
                    for (String id : args[++i].split(",")) if (!id.isBlank()) mods.add(id.strip());
                }
                case "--server" -> server = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]
                        + " (use --seed N --world DIR --mods a,b [--server])");
            }
        }
        new Game(new Options(seed, world, mods, server)).run(System.in);
        System.exit(0);
    }
}
