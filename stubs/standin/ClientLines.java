// Stand-in for the player's hands on the client, written for this project: the console lines that
// press keys, look at and click the open screen, open a mod's config screen from the mod list, and
// look at the Xaero maps.
package standin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import dev.architectury.platform.Platform;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointSet;
import xaero.common.minimap.waypoints.WaypointWorld;

/** {@code key}, {@code screen}, {@code click}, {@code scroll}, {@code esc}, {@code screenshot}, {@code modlist}, {@code minimap}, {@code waypoints}. */
final class ClientLines {
    /** Keys a player would bind a mod's unbound mapping to, tried in order (GLFW F6..F12). */
    private static final int FIRST_FREE_KEY = 295, LAST_FREE_KEY = 301;
    /** Pixels per chunk on the minimap image. */
    private static final int CELL = 12;
    /** What shows behind a screen that does not cover the whole window (the world, here plain). */
    private static final int WORLD_BEHIND = 0xFF2E3B2E;

    private ClientLines() {}

    static void register(Game game) {
        Minecraft mc = game.minecraft();
        // The client runs its queued tasks every frame, so what a command queued (a screen to
        // open) is there before the player's hand gets to it.
        game.console().register("key", args -> {
            mc.runAllTasks();
            key(mc, args.trim());
        });
        game.console().register("screen", args -> {
            mc.runAllTasks();
            listScreen(mc);
        });
        game.console().register("click", args -> {
            mc.runAllTasks();
            String[] xy = args.trim().split("\\s+");
            click(mc, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        });
        game.console().register("scroll", args -> {
            mc.runAllTasks();
            String[] xyn = args.trim().split("\\s+");
            scroll(mc, Integer.parseInt(xyn[0]), Integer.parseInt(xyn[1]), Double.parseDouble(xyn[2]));
        });
        game.console().register("esc", args -> {
            mc.runAllTasks();
            esc(mc);
        });
        game.console().register("screenshot", args -> {
            mc.runAllTasks();
            screenshot(mc, file(args));
        });
        game.console().register("modlist", args -> {
            mc.runAllTasks();
            modlist(game, mc, args.trim());
        });
        game.console().register("minimap", args -> {
            String[] parts = args.trim().split("\\s+");
            minimap(game, file(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 8);
        });
        game.console().register("waypoints", args -> waypoints());
    }

    /** A file named on a line: relative to the game folder, as the game keeps its screenshots. */
    private static Path file(String name) {
        return Platform.getGameFolder().resolve(name.trim());
    }

    /**
     * Presses the key bound to the mapping (named by key or by its shown name). An unbound mapping
     * is first bound to a free key, as the player would in Controls. With a screen open the key
     * goes to the screen, as in the game.
     */
    private static void key(Minecraft mc, String name) {
        KeyMapping mapping = null;
        for (KeyMapping m : KeyMappingRegistry.mappings()) {
            if (m.getName().equals(name) || Component.translatable(m.getName()).getString().equalsIgnoreCase(name)) {
                mapping = m;
            }
        }
        if (mapping == null) {
            System.out.println("[console] no key mapping " + name);
            return;
        }
        if (mapping.getKey().getValue() == -1) {
            mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(freeKey()));
            System.out.println("[controls] " + Component.translatable(mapping.getName()).getString()
                    + " bound to key " + mapping.getKey().getValue());
        }
        if (mc.screen != null) {
            mc.screen.keyPressed(mapping.getKey().getValue(), 0, 0);
            return;
        }
        // Only counts a click. A real key press also sets the mapping down, but here isDown stays
        // false and only consumeClick sees the press.
        KeyMapping.click(mapping.getKey());
    }

    private static int freeKey() {
        for (int code = FIRST_FREE_KEY; code <= LAST_FREE_KEY; code++) {
            boolean taken = false;
            for (KeyMapping m : KeyMappingRegistry.mappings()) taken |= m.getKey().getValue() == code;
            if (!taken) return code;
        }
        throw new IllegalStateException("no free key left to bind");
    }

    /** One frame of the open screen, with the mouse at x, y; widgets lay themselves out as they draw. */
    private static BufferedImage frame(Minecraft mc, int mouseX, int mouseY) {
        Screen screen = mc.screen;
        // One image pixel per GUI unit. The game's screenshots are window pixels, which are GUI
        // scale times larger.
        BufferedImage image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        graphics.fill(0, 0, screen.width, screen.height, WORLD_BEHIND);
        // The partial tick is always 0 here, while the game passes the fraction of the tick that
        // has passed.
        screen.render(graphics, mouseX, mouseY, 0.0f);
        return image;
    }

    private static boolean noScreen(Minecraft mc) {
        if (mc.screen != null) return false;
        System.out.println("[console] no screen is open");
        return true;
    }

    /** Every widget of the open screen, lists and their rows included, in the order they take clicks. */
    private static void widgets(List<? extends GuiEventListener> children, List<AbstractWidget> out) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) out.add(widget);
            if (child instanceof ContainerEventHandler container) widgets(container.children(), out);
        }
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        widgets(screen.children(), out);
        return out;
    }

    private static String describe(AbstractWidget w) {
        Class<?> kind = w.getClass();
        while (kind.getSimpleName().isEmpty()) kind = kind.getSuperclass();
        return kind.getSimpleName() + " " + w.getX() + " " + w.getY() + " " + w.getWidth() + "x" + w.getHeight()
                + (w.active ? "" : " (inactive)") + " " + w.getMessage().getString();
    }

    private static void listScreen(Minecraft mc) {
        if (noScreen(mc)) return;
        frame(mc, -1, -1);
        System.out.println("[screen] " + mc.screen.getTitle().getString() + " (" + mc.screen.width + "x"
                + mc.screen.height + ")");
        for (AbstractWidget w : widgets(mc.screen)) {
            if (w.visible) System.out.println("[widget] " + describe(w));
        }
    }

    /** A left click at x, y: the screen hands it to the widget there. */
    private static void click(Minecraft mc, int x, int y) {
        if (noScreen(mc)) return;
        Screen screen = mc.screen;
        frame(mc, x, y);
        AbstractWidget under = null;
        for (AbstractWidget w : widgets(screen)) {
            if (w.isMouseOver(x, y)) under = w;
        }
        // No mouseReleased follows, unlike a real click, so widgets that act or stop dragging on
        // release never see one.
        boolean taken = screen.mouseClicked(x, y, 0);
        if (!taken) {
            System.out.println("[click] nothing at " + x + " " + y);
        } else if (under != null) {
            System.out.println("[click] " + describe(under));
        }
        if (screen != mc.screen && mc.screen == null) System.out.println("[screen] closed");
    }

    /** The mouse wheel turned {@code notches} at x, y over the open screen (positive up, negative down). */
    private static void scroll(Minecraft mc, int x, int y, double notches) {
        if (noScreen(mc)) return;
        frame(mc, x, y);
        if (!mc.screen.mouseScrolled(x, y, 0, notches)) System.out.println("[scroll] nothing scrolls at " + x + " " + y);
    }

    private static void esc(Minecraft mc) {
        if (noScreen(mc)) return;
        mc.screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        if (mc.screen == null) System.out.println("[screen] closed");
    }

    static void screenshot(Minecraft mc, Path file) throws IOException {
        if (noScreen(mc)) return;
        write(frame(mc, -1, -1), file);
        System.out.println("[screenshot] " + file);
    }

    private static void write(BufferedImage image, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    /** The mod list's Config button: the screen the mod registered as its IConfigScreenFactory. */
    private static void modlist(Game game, Minecraft mc, String args) {
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (words.length == 0 || !words[0].equals("config")) {
            for (ModLoader.LoadedMod mod : game.loader().mods()) {
                System.out.println("[modlist] " + mod.modId() + (mod.container()
                        .getCustomExtension(IConfigScreenFactory.class).isPresent() ? " (config)" : ""));
            }
            return;
        }
        for (ModLoader.LoadedMod mod : game.loader().mods()) {
            if (words.length > 1 && !words[1].equals(mod.modId())) continue;
            var factory = mod.container().getCustomExtension(IConfigScreenFactory.class);
            if (factory.isEmpty()) continue;
            mc.setScreen(factory.get().createScreen(mod.container(), mc.screen));
            return;
        }
        System.out.println("[console] no mod offers a config screen");
    }

    /**
     * The chunks around the player as the Xaero maps tint them: one panel per installed map, each
     * chunk drawn over a plain terrain shade in the colours its registered highlighters answer
     * (Xaero's 0xRRGGBBAA: the centre, then the top, right, bottom and left edges).
     */
    private static void minimap(Game game, Path file, int radius) throws IOException {
        List<String> maps = new ArrayList<>();
        if (XaeroMaps.minimap()) maps.add("minimap");
        if (XaeroMaps.worldMap()) maps.add("worldmap");
        if (maps.isEmpty()) {
            System.out.println("[console] no Xaero map is installed");
            return;
        }
        ServerLevel level = game.server().overworld();
        ChunkPos centre = game.player().chunkPosition();
        int side = (2 * radius + 1) * CELL;
        BufferedImage image = new BufferedImage(side * maps.size() + CELL * (maps.size() - 1), side,
                BufferedImage.TYPE_INT_ARGB);
        fillRect(image, 0, 0, image.getWidth(), side, 0xFF000000);
        for (int panel = 0; panel < maps.size(); panel++) {
            int left = panel * (side + CELL);
            Map<String, Integer> painted = new TreeMap<>();
            int highlighters = maps.get(panel).equals("minimap")
                    ? XaeroMaps.minimapHighlighters().size() : XaeroMaps.worldMapHighlighters().size();
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int cx = centre.x + dx, cz = centre.z + dz;
                    int x0 = left + (dx + radius) * CELL, y0 = (dz + radius) * CELL;
                    fillRect(image, x0, y0, CELL, CELL, terrain(level, cx, cz));
                    for (int[] colours : chunkColours(maps.get(panel), cx, cz)) {
                        blend(image, x0 + 1, y0 + 1, CELL - 2, CELL - 2, colours[0]);
                        blend(image, x0, y0, CELL, 1, colours[1]);
                        blend(image, x0 + CELL - 1, y0, 1, CELL, colours[2]);
                        blend(image, x0, y0 + CELL - 1, CELL, 1, colours[3]);
                        blend(image, x0, y0, 1, CELL, colours[4]);
                        painted.merge(String.format("#%06X@%d%%", colours[0] >>> 8 & 0xFFFFFF,
                                Math.round((colours[0] & 0xFF) * 100 / 255f)), 1, Integer::sum);
                    }
                }
            }
            int mid = left + radius * CELL + CELL / 2, midY = radius * CELL + CELL / 2;
            fillRect(image, mid - 1, midY - 1, 3, 3, 0xFFFFFFFF);
            int total = painted.values().stream().mapToInt(Integer::intValue).sum();
            System.out.println("[minimap] " + maps.get(panel) + ": " + highlighters + " highlighter(s), " + total
                    + " of " + (2 * radius + 1) * (2 * radius + 1) + " chunks painted around chunk " + centre.x
                    + " " + centre.z + (painted.isEmpty() ? "" : " — " + painted.toString()
                    .replaceAll("[{}]", "").replace("=", " x")));
        }
        write(image, file);
        System.out.println("[screenshot] " + file);
    }

    /** The colours each registered highlighter of that map answers for the chunk (highlit chunks only). */
    private static List<int[]> chunkColours(String map, int cx, int cz) {
        List<int[]> out = new ArrayList<>();
        if (map.equals("minimap")) {
            for (var h : XaeroMaps.minimapHighlighters()) {
                int[] c = h.getChunkHighlitColor(Level.OVERWORLD, cx, cz);
                if (c != null) out.add(c.clone());
            }
        } else {
            for (var h : XaeroMaps.worldMapHighlighters()) {
                int[] c = h.getChunkHighlitColor(Level.OVERWORLD, cx, cz);
                if (c != null) out.add(c.clone());
            }
        }
        return out;
    }

    /** Loaded chunks: water blue or land green by the height at their centre; others dark. */
    private static int terrain(ServerLevel level, int cx, int cz) {
        if (level.getChunkSource().getChunk(cx, cz, false) == null) return 0xFF181818;
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx * 16 + 8, cz * 16 + 8);
        if (top <= level.getSeaLevel()) return 0xFF2A4E8C;
        int shade = Math.min(120, (top - level.getSeaLevel()) * 2);
        return 0xFF000000 | (60 + shade / 2) << 16 | (120 + shade) << 8 | (50 + shade / 3);
    }

    private static void fillRect(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) image.setRGB(x + i, y + j, argb);
    }

    /** Lays an 0xRRGGBBAA colour over the pixels with its alpha. */
    private static void blend(BufferedImage image, int x, int y, int w, int h, int rgba) {
        float a = (rgba & 0xFF) / 255f;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int under = image.getRGB(i, j);
                int out = 0xFF000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int top = rgba >>> (shift + 8) & 0xFF, below = under >>> shift & 0xFF;
                    out |= Math.round(top * a + below * (1 - a)) << shift;
                }
                image.setRGB(i, j, out);
            }
        }
    }

    /** The waypoint sets of the current Xaero world, the selected one marked. */
    private static void waypoints() {
        WaypointWorld world = XaeroMaps.minimap() ? XaeroMaps.waypointWorld() : null;
        if (world == null) {
            System.out.println("[console] no Xaero minimap waypoints" + (XaeroMaps.minimap() ? " (no world)" : ""));
            return;
        }
        for (Map.Entry<String, WaypointSet> set : world.getSets().entrySet()) {
            List<Waypoint> list = set.getValue().getList();
            System.out.println("[waypoints] " + set.getKey() + (set.getKey().equals(world.getCurrent()) ? " (current)" : "")
                    + ": " + list.size());
            for (Waypoint w : list) {
                System.out.println("[waypoints]   " + w.getSymbol() + " " + w.getName() + " at " + w.getX() + " "
                        + w.getY() + " " + w.getZ() + " " + w.getWaypointColor().name().toLowerCase(Locale.ROOT));
            }
        }
    }
}
