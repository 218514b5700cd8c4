package com.callaria.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read the private {@code level} field of {@link net.minecraft.world.level.StructureManager}. */
@Mixin(StructureManager.class)
public interface StructureAccessorWorldAccessor {

  /**
   * The string must match the field name in StructureManager's mappings, or the mixin fails to
   * apply.
   */
  @Accessor("level")
  LevelAccessor routes$getWorld();
}
