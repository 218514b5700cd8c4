// Stand-in for Architectury's Platform, written for this project: only what the mod calls.
package dev.architectury.platform;

import dev.architectury.utils.Env;
import java.nio.file.Path;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Facts about the running game. The stand-in game records the present mods with
 * {@link #standInAddMod} and sets the game folder through {@link #GAME_FOLDER_PROPERTY}.
 */
public final class Platform {
    /**
     * System property naming the game folder. When it is unset the game folder is the working
     * directory.
     */
    public static final String GAME_FOLDER_PROPERTY = "standin.gameFolder";

    private static final Map<String, Mod> MODS = new ConcurrentHashMap<>();

    private Platform() {}

    /**
     * Stand-in only: records a present mod (the routes mod itself, and each one named by
     * {@code --mods}).
     */
    public static void standInAddMod(String modId, String version) {
        MODS.put(modId, () -> version);
    }

    public static boolean isModLoaded(String modId) {
        return MODS.containsKey(modId);
    }

    /** @throws NoSuchElementException when no mod with that id is present */
    public static Mod getMod(String modId) {
        Mod mod = MODS.get(modId);
        if (mod == null) {
            throw new NoSuchElementException("no mod with id " + modId);
        }
        return mod;
    }

    /**
     * This is read from a system property, or is the working directory when the property is unset,
     * unlike Architectury, which takes the game folder from the mod loader.
     */
    public static Path getGameFolder() {
        return Path.of(System.getProperty(GAME_FOLDER_PROPERTY, "")).toAbsolutePath().normalize();
    }

    public static Path getConfigFolder() {
        return getGameFolder().resolve("config");
    }

    /** Follows {@link FMLEnvironment#dist}, which the loader sets before any mod code runs. */
    public static Env getEnvironment() {
        Dist dist = FMLEnvironment.dist;
        if (dist == null) {
            throw new IllegalStateException("FMLEnvironment.dist has not been set by the loader");
        }
        return dist == Dist.CLIENT ? Env.CLIENT : Env.SERVER;
    }
}
