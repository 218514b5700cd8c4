// Stand-in for Minecraft's CocoaBlock, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A cocoa pod on the side of a jungle log. */
public class CocoaBlock extends Block {
    /**
     * This lacks Minecraft's age and facing properties.
     */
    public CocoaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
