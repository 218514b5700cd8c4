package com.callaria.mixin;

import com.callaria.gen2.Gen2Progress;
import com.callaria.gen2.RouteBeardAccess;
import com.callaria.gen2.RouteDensity;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Make terrain conform to our routes by adding route density to the {@link Beardifier}.
 *
 * <p>Per chunk: when {@code Beardifier.forStructuresInChunk(StructureManager, ChunkPos)} returns,
 * the route segments near that chunk are harvested via {@link RouteDensity#forChunk} and stored on
 * the returned Beardifier. Its {@code compute} result then gets {@link RouteDensity#compute} for
 * those segments added.
 *
 * <p>Overworld only, and only once {@link Gen2Progress#shapingArmed()} reports shaping armed. The
 * harvest is fully defensive: any failure degrades to "no route density for this chunk".
 */
@Mixin(Beardifier.class)
public class StructureWeightSamplerMixin implements RouteBeardAccess {

  @Unique
  private List<RouteDensity.Segment> routes$segments = Collections.emptyList();

  @Override
  public void routes$setSegments(List<RouteDensity.Segment> segments) {
    // Null is normalised to the empty list so compute can call isEmpty without a null check.
    this.routes$segments = segments == null ? Collections.emptyList() : segments;
  }

  @Override
  public List<RouteDensity.Segment> routes$getSegments() {
    return routes$segments;
  }

  /**
   * Runs at RETURN so the Beardifier built for this chunk exists and can receive the segments.
   */
  @Inject(
      method = "forStructuresInChunk(Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/level/levelgen/Beardifier;",
      at = @At("RETURN"))
  private static void routes$collectSegments(StructureManager structureManager, ChunkPos pos,
      CallbackInfoReturnable<Beardifier> cir) {
    try {
      if (!Gen2Progress.shapingArmed()) {
        return; // shaping not armed: no harvest work at all
      }
      LevelAccessor access = ((StructureAccessorWorldAccessor) structureManager).routes$getWorld();
      // During worldgen the manager may hold a WorldGenRegion rather than the ServerLevel itself;
      // anything else yields null and no shaping.
      ServerLevel world = access instanceof ServerLevel server
          ? server
          : access instanceof WorldGenRegion region ? region.getLevel() : null;
      if (world == null || !world.dimension().equals(Level.OVERWORLD)) {
        return;
      }
      List<RouteDensity.Segment> segments = RouteDensity.forChunk(world, pos.x, pos.z);
      // Empty results leave the default empty list, keeping compute on its vanilla path.
      if (!segments.isEmpty()) {
        ((RouteBeardAccess) cir.getReturnValue()).routes$setSegments(segments);
      }
    } catch (Throwable ignored) {
      // A density harvest must NEVER break chunk generation; this chunk simply gets no shaping.
    }
  }

  /**
   * compute runs per sample point, so the empty check below keeps the cost near zero for chunks
   * without routes.
   */
  @Inject(method = "compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D",
      at = @At("RETURN"), cancellable = true)
  private void routes$addRoadDensity(DensityFunction.FunctionContext pos,
      CallbackInfoReturnable<Double> cir) {
    if (routes$segments.isEmpty()) {
      return; // this Beardifier belongs to a chunk with no route nearby: vanilla math, untouched
    }
    double road = RouteDensity.compute(pos.blockX(), pos.blockY(), pos.blockZ(), routes$segments);
    // A zero contribution leaves the vanilla return value untouched rather than re-setting it.
    if (road != 0) {
      cir.setReturnValue(cir.getReturnValueD() + road);
    }
  }
}
