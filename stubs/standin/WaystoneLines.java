// Stand-in for the Waystones mod's part in the game, written for this project: the console line
// `waystone <x> <y> <z>` places a waystone there and the player activates it, each event fired
// through Balm's events as Waystones fires them.
package standin;

import dev.architectury.platform.Platform;

import java.util.HashMap;
import java.util.Map;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.event.GenerateWaystoneNameEvent;
import net.blay09.mods.waystones.api.event.WaystoneActivatedEvent;
import net.blay09.mods.waystones.core.WaystoneImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The waystones placed in this run, by position, and the console line that places and activates one. */
final class WaystoneLines {
    private WaystoneLines() {}

    static void register(Game game) {
        if (!Platform.isModLoaded("waystones") || !Platform.isModLoaded("balm")) return;
        Map<BlockPos, WaystoneImpl> waystones = new HashMap<>();
        game.console().register("waystone", args -> {
            String[] xyz = args.trim().split("\\s+");
            BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            WaystoneImpl waystone = waystones.get(pos);
            if (waystone == null) {
                // A new waystone asks for its name; it has none of its own until a handler gives one.
                waystone = new WaystoneImpl(Level.OVERWORLD, pos);
                GenerateWaystoneNameEvent naming = new GenerateWaystoneNameEvent(waystone, null);
                Balm.getEvents().fireEvent(naming);
                waystone.setName(naming.getName());
                waystones.put(pos, waystone);
                print("placed", waystone);
            }
            // Every player in the overworld activates it, where in Waystones only the one using
            // the waystone does. With no players, only the message prints.
            for (ServerPlayer player : game.server().overworld().players()) {
                Balm.getEvents().fireEvent(new WaystoneActivatedEvent(player, waystone));
            }
            print("activated", waystone);
        });
    }

    private static void print(String what, WaystoneImpl waystone) {
        BlockPos pos = waystone.getPos();
        String name = waystone.getName() == null ? "(no name)" : waystone.getName().getString();
        System.out.println("[waystone] " + what + ": " + name + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }
}
