// Stand-in for the game's launcher, written for this project: starts the stand-in game with the
// mod installed, as a player starts Minecraft with NeoForge.
package standin;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.mixin.GameClassLoader;

/**
 * {@code --seed N --world DIR --mods a,b,c [--server] [--create] [--loading-screenshot FILE.png]}: the
 * world folder is created (or loaded, keeping its own seed), the mods named are present beside this
 * one, and without {@code --server} the client runs too, as in single player. {@code --create}
 * opens the create-world screen first and the world starts from its Create button;
 * {@code --loading-screenshot} saves the loading screen halfway through spawn preparation.
 */
public final class Main {
    /** The command-line options. */
    public record Options(long seed, Path world, List<String> mods, boolean server, boolean create,
                          Path loadingScreenshot) {
        public Options(long seed, Path world, List<String> mods, boolean server) {
            this(seed, world, mods, server, false, null);
        }
    }

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (!(Main.class.getClassLoader() instanceof GameClassLoader)) {
            // The launcher itself: the game and the mods run in a class loader that applies mixins.
            ClassLoader game = new GameClassLoader(Main.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(game);
            Class.forName(Main.class.getName(), true, game).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        long seed = new Random().nextLong();
        Path world = Path.of("world");
        List<String> mods = new ArrayList<>();
        boolean server = false;
        boolean create = false;
        Path loadingScreenshot = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--world" -> world = Path.of(args[++i]);
                case "--mods" -> {
                    for (String id : args[++i].split(",")) if (!id.isBlank()) mods.add(id.strip());
                }
                case "--server" -> server = true;
                case "--create" -> create = true;
                case "--loading-screenshot" -> loadingScreenshot = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("unknown option " + args[i] + " (use --seed N"
                        + " --world DIR --mods a,b [--server] [--create] [--loading-screenshot FILE.png])");
            }
        }
        launch(new Options(seed, world, mods, server, create, loadingScreenshot), System.in);
        System.exit(0);
    }

    /**
     * Hands the mods' mixin configs to the transformer, then runs the game. Called inside the
     * game's class loader, before any class a mixin targets has loaded.
     */
    public static void launch(Options options, InputStream input) throws Exception {
        GameClassLoader.startMixins(ModLoader.mixinConfigs(Main.class.getClassLoader()), !options.server());
        new Game(options).run(input);
    }
}
