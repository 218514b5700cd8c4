// Stand-in for the game itself (client and integrated server in one process), written for this
// project: it does the host's part in the host's order and no more.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One run of the game: loader, client, server, player, ticks, console, stop. */
public final class Game {
    private static final Logger LOGGER = LoggerFactory.getLogger("Game");
    private static final long TICK_MILLIS = 50;

    private final Main.Options options;
    private final Console console = new Console();
    private final GameProfile profile = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
    private final ModLoader loader = new ModLoader();
    private Minecraft minecraft;
    private final Commands clientCommands = new Commands();
    private StandInServer server;
    private ServerPlayer player;

    public Game(Main.Options options) {
        this.options = options;
    }

    public Console console() {
        return console;
    }

    public StandInServer server() {
        return server;
    }

    public ModLoader loader() {
        return loader;
    }

    /** The client; null with {@code --server}. */
    public Minecraft minecraft() {
        return minecraft;
    }

    /** The player on the server side, once he has joined. */
    public ServerPlayer player() {
        return player;
    }

    public void run(java.io.InputStream input) throws Exception {
        boolean client = !options.server();
        // 1. Loader: the game's registries first, then each mod found on the class path.
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Platform.standInAddMod("minecraft", "1.21.1");
        Platform.standInAddMod("neoforge", "21.1");
        Platform.standInAddMod("architectury", "13");
        Platform.standInAddMod("cloth_config", "15");
        // 2. Optional mods named on the command line.
        for (String id : options.mods()) Platform.standInAddMod(id, "stand-in");
        forceLoad(Blocks.class, Items.class, Fluids.class);
        PicnicMod.register();
        ClassLoader classes = Game.class.getClassLoader();
        loader.discover(classes);
        loader.construct(classes);

        // 3. Client: its instance on this thread, client commands, the player's hands; with
        // --create the create-world screen first, on which the console lines run until its
        // Create New World button starts the world (the end of input leaves without a world).
        console.startReading(input);
        if (client) {
            minecraft = Minecraft.getInstance();
            // Posted once at start-up, before any world. NeoForge posts it each time the server
            // sends its command tree.
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher()));
            ClientLines.register(this);
            if (options.create() && !createWorld()) return;
        }

        // 4. Server: the overworld, start, spawn preparation shown on the loading screen, the player.
        server = new StandInServer(options.world(), options.seed(), !client, profile);
        StoringChunkProgressListener progress = new StoringChunkProgressListener(StandInServer.SPAWN_CHUNK_RADIUS);
        if (client) minecraft.setScreen(new LevelLoadingScreen(progress));
        server.start(progress);
        // --loading-screenshot: the loading screen as it stands when the spawn area is ready.
        if (client && options.loadingScreenshot() != null) {
            ClientLines.screenshot(minecraft, Platform.getGameFolder().resolve(options.loadingScreenshot()));
        }
        if (client) minecraft.setScreen(null);
        linkNetwork(client);
        // The client takes the login first: its player and the Xaero map sessions exist before
        // the payloads the server sends on join arrive.
        if (client) {
            minecraft.player = new LocalPlayer(minecraft);
            XaeroMaps.join();
        }
        player = server.join(profile, client
                ? (message, overlay) -> minecraft.player.displayClientMessage(message, overlay)
                : (message, overlay) -> System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString()));
        linkNetwork(client); // again: what the client sends now comes from the player who joined
        if (client) {
            ClientPlayerEvent.CLIENT_PLAYER_JOIN.invoker().join(minecraft.player);
        }

        // 6. Console lines, between ticks.
        console.onChat(this::chat);
        PlayerLines.register(this);
        WaystoneLines.register(this);
        // 5. Ticks at 20 a second until stop or the end of input.
        boolean running = true;
        while (running) {
            long start = System.currentTimeMillis();
            tick(client);
            running = console.step();
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) Thread.sleep(rest);
        }

        // 7. Stop.
        if (client) {
            ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(minecraft.player);
            XaeroMaps.quit();
            minecraft.player = null;
        }
        server.stop();
    }

    /** The create-world screen until its Create New World button is pressed; false if the input ends first. */
    private boolean createWorld() throws InterruptedException {
        boolean[] created = {false};
        minecraft.setScreen(new CreateWorldScreen(null, new WorldCreationContext(ServerLevel.worldgenRegistries()),
                () -> {
                    created[0] = true;
                    console.hold(1);
                }));
        while (!created[0]) {
            minecraft.runAllTasks();
            if (!console.step()) return false;
            Thread.sleep(TICK_MILLIS);
        }
        return true;
    }

    /**
     * Server and client take their turns on this one thread. The game's integrated server ticks on
     * its own thread.
     */
    private void tick(boolean client) {
        server.tick();
        if (client) {
            minecraft.runAllTasks();
            ClientTickEvent.CLIENT_POST.invoker().tick(minecraft);
        }
    }

    /** Payloads cross in this process: server to client on the client thread, and back. */
    private void linkNetwork(boolean client) {
        var access = server.overworld().registryAccess();
        NetworkManager.standInLink(NetworkManager.Side.S2C,
                new NetworkManager.StandInLink(null, client ? minecraft::execute : Runnable::run, access));
        NetworkManager.standInLink(NetworkManager.Side.C2S,
                new NetworkManager.StandInLink(player, server::execute, access));
    }

    /** A line typed in chat: client commands first, as the real client does, then the server's. */
    private void chat(String line) {
        String command = line.substring(1);
        String first = command.split(" ", 2)[0];
        CommandDispatcher<CommandSourceStack> local = clientCommands.getDispatcher();
        if (minecraft != null && local.getRoot().getChild(first) != null) {
            CommandSource toChat = message(false);
            clientCommands.performPrefixedCommand(new CommandSourceStack(toChat, player.position(), null, 4,
                    player.getName().getString(), null, null), line);
            return;
        }
        server.getCommands().performPrefixedCommand(server.playerSource(message(false)), line);
    }

    /** Where the player's feedback goes: his chat (or the action bar). */
    private CommandSource message(boolean overlay) {
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                player.displayClientMessage(message, overlay);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
    }

    private static void forceLoad(Class<?>... classes) throws ClassNotFoundException {
        for (Class<?> c : classes) Class.forName(c.getName(), true, c.getClassLoader());
    }
}
