// Stand-in for Minecraft's InteractionHand, written for this project: only what the mod calls.
package net.minecraft.world;

/** The hand a player uses an item with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
