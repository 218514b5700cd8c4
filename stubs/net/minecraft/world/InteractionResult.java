// Stand-in for Minecraft's InteractionResult, written for this project: only what the mod calls.
package net.minecraft.world;

/** How a use of an item or block went. */
public enum InteractionResult {
    /** Done; the hand swings. */
    SUCCESS,
    /** Done, without a swing. */
    CONSUME,
    /** Nothing happened; the next handler may act. */
    PASS,
    /** Refused; nothing else acts. */
    FAIL
}
