// Stand-in for Minecraft's Item, written for this project: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** A kind of item. Subclasses override {@link #useOn} and {@link #use} to act on a right-click. */
public class Item {
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** Most items stacked in one slot. */
    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Right-click on a block; a plain item does nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Right-click in the air (or after {@link #useOn} passed); a plain item does nothing. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes here; the game's Item starts eating when the stack is food.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** An item's traits. */
    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
