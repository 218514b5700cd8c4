// Stand-in for the player's hand in the game, written for this project: the console lines that
// hold an item, sneak, and right-click a block or the air with the held item, as the game hands
// the click to the item.
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** {@code hold <item id>}, {@code use <x> <y> <z>}, {@code use air}, {@code sneak on|off}. */
final class PlayerLines {
    private PlayerLines() {}

    static void register(Game game) {
        game.console().register("hold", args -> {
            ResourceLocation id = ResourceLocation.parse(args.trim());
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                System.out.println("[console] no item " + id);
                return;
            }
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(id), 1));
        });
        game.console().register("sneak", args -> game.player().setShiftKeyDown(args.trim().equals("on")));
        game.console().register("use", args -> use(game.player(), args.trim()));
    }

    /**
     * A right-click with the main hand: on a block, the item's {@code useOn} on its top face, and
     * when that passes, the item's {@code use}, as the client then sends a use of the item; in the
     * air, the item's {@code use}.
     */
    private static void use(ServerPlayer player, String args) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) return;
        Item item = stack.getItem();
        if (!args.equals("air")) {
            String[] xyz = args.split("\\s+");
            BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            // The click always lands on the top face and goes straight to the item; in the game
            // the block's own use comes first, unless the player sneaks with an item in hand.
            InteractionResult result = item.useOn(new UseOnContext(player.serverLevel(), player,
                    InteractionHand.MAIN_HAND, stack, pos, Direction.UP));
            if (result != InteractionResult.PASS) return;
        }
        item.use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
    }
}
