// Stand-in for Minecraft's StemBlock, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A melon or pumpkin stem still growing. */
public class StemBlock extends BushBlock {
    /**
     * This stands on dirt here; Minecraft stems need farmland.
     */
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
