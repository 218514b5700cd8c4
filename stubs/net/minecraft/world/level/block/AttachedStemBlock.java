// Stand-in for Minecraft's AttachedStemBlock, written for this project: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A melon or pumpkin stem bent toward its fruit. */
public class AttachedStemBlock extends BushBlock {
    public AttachedStemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
