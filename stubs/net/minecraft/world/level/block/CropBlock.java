// Stand-in for Minecraft's CropBlock, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A farm crop (wheat, carrots, potatoes...). */
public class CropBlock extends BushBlock {
    /**
     * This stands on dirt here; Minecraft crops need farmland.
     */
    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
