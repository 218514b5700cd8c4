// Stand-in for Minecraft's SinglePoolElement, written for this project: only what the stand-in game calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A pool element made of one structure template, named by its location. */
public class SinglePoolElement extends StructurePoolElement {

    private final ResourceLocation template;

    public SinglePoolElement(ResourceLocation template) {
        this.template = template;
    }

    /** Stand-in: the location of the element's template (the game keeps it privately). */
    public ResourceLocation getTemplateLocation() {
        return template;
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager templates, BlockPos pos, Rotation rotation, RandomSource random) {
        List<StructureTemplate.StructureBlockInfo> jigsaws = new ArrayList<>(
                templates.getOrCreate(template).filterBlocks(pos, rotation, Blocks.JIGSAW));
        // The game then orders these by jigsaw selection priority; this stub leaves them shuffled.
        for (int i = jigsaws.size() - 1; i > 0; i--) Collections.swap(jigsaws, i, random.nextInt(i + 1));
        return jigsaws;
    }

    @Override
    public void place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, Rotation rotation,
                      BoundingBox box) {
        templates.getOrCreate(template).placeInWorld(level, pos, rotation, box);
    }

    @Override
    public String toString() {
        return "Single[Left[" + template + "]]";
    }
}
