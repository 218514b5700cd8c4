package com.callaria.item;

import com.callaria.gen2.Gen2Map;
import com.callaria.gen2.Gen2MapState;
import com.callaria.gen2.Gen2Waypoints;
import com.callaria.gen2.Gen2ZoneOverrides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Laburo — the paint-a-zone tool. An operator's wand for telling the server what ground is for.
 *
 * <p>Two clicks, one rectangle. The first records a corner; the second paints every chunk in the
 * rectangle to the selected kind and is done. Shift-click cycles the kind.
 *
 * <p>Ground that already belongs to another zone is refused by {@code setRegion}, not reassigned.
 * See {@link Gen2ZoneOverrides#setRegion}.
 */
public class LaburoItem extends Item {

  /** town (5) → road (0) → nothing (-1, deletes the zone under the box). */
  private static final byte[] MODES = new byte[] {Gen2Map.KIND_CITY, Gen2Map.KIND_ROAD, Gen2ZoneOverrides.KIND_NONE};

  /** Largest box, in chunks, a single completion may write. */
  private static final int MAX_CHUNKS = 1024;

  /** Server-side selection state, keyed by player. Cleared on server stop. */
  private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

  private static final class Selection {
    byte kind = Gen2Map.KIND_CITY;
    BlockPos corner; // null = waiting for the first corner
  }

  public LaburoItem(Item.Properties settings) {
    super(settings);
  }

  /** Forget every in-flight selection. */
  public static void clear() {
    SELECTIONS.clear();
  }

  // ---- interaction -------------------------------------------------------------------------

  /** Right-click a block: the first click sets a corner, the second paints the rectangle. */
  @Override
  public InteractionResult useOn(UseOnContext ctx) {
    Level world = ctx.getLevel();
    Player player = ctx.getPlayer();
    // Client calls and non-server players return SUCCESS for the hand swing without touching any
    // selection state.
    if (world.isClientSide || !(player instanceof ServerPlayer op)) {
      return InteractionResult.SUCCESS; // swing animation; the server does the work
    }
    if (!allowed(op)) {
      return InteractionResult.FAIL;
    }
    // Created lazily per player and kept until clear(); the map is a plain HashMap, touched here
    // only on the server side.
    Selection selection = SELECTIONS.computeIfAbsent(op.getUUID(), id -> new Selection());
    if (op.isShiftKeyDown()) {
      return cycle(op, selection) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
    BlockPos here = ctx.getClickedPos();
    if (selection.corner == null) {
      selection.corner = here;
      ChunkPos chunk = new ChunkPos(here);
      say(op, "laburo: corner set at " + here.getX() + ", " + here.getZ()
          + " (chunk " + chunk.x + ", " + chunk.z + "). Mode is "
          + kindName(selection.kind) + ". Click the opposite corner.");
      return InteractionResult.SUCCESS;
    }
    return complete(op, selection, here) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
  }

  /** Right-click the air: cancel a pending corner (plain), or cycle the kind (shift). */
  @Override
  public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
    ItemStack stack = player.getItemInHand(hand);
    // sidedSuccess keeps the client's arm swing while the server branch below does the work.
    if (world.isClientSide || !(player instanceof ServerPlayer op)) {
      return InteractionResultHolder.sidedSuccess(stack, world.isClientSide);
    }
    if (!allowed(op)) {
      return InteractionResultHolder.fail(stack);
    }
    Selection selection = SELECTIONS.computeIfAbsent(op.getUUID(), id -> new Selection());
    if (op.isShiftKeyDown()) {
      cycle(op, selection);
    } else if (selection.corner != null) {
      selection.corner = null;
      say(op, "laburo: corner cleared. Mode is " + kindName(selection.kind) + ".");
    } else {
      say(op, "laburo: mode is " + kindName(selection.kind)
          + ", no corner set. Right-click a block to start; sneak + right-click to change mode.");
    }
    return InteractionResultHolder.success(stack);
  }

  // ---- the behaviour -----------------------------------------------------------------------

  private static boolean allowed(ServerPlayer op) {
    // Level 2 is the operator permission level; anyone below gets a message and FAIL on every
    // click.
    if (op.hasPermissions(2)) {
      return true;
    }
    say(op, "laburo: this is an operator tool (permission level 2). It does nothing in your hands.");
    return false;
  }

  /** Advance the mode town → road → nothing → town. */
  private static boolean cycle(ServerPlayer op, Selection selection) {
    // An unknown kind leaves at as 0, so the next mode becomes road rather than staying stuck.
    int at = 0;
    for (int i = 0; i < MODES.length; i++) {
      if (MODES[i] == selection.kind) {
        at = i;
        break;
      }
    }
    // Wraps modulo MODES.length, so after nothing (-1) comes town (5) again.
    selection.kind = MODES[(at + 1) % MODES.length];
    say(op, "laburo: mode is now " + kindName(selection.kind)
        + (selection.corner == null ? "." : " — the corner you set is still waiting."));
    return true;
  }

  private static boolean complete(ServerPlayer op, Selection selection, BlockPos here) {
    BlockPos first = selection.corner;
    // Cleared before the size check, so a refused box also requires a fresh first corner.
    selection.corner = null; // the selection is consumed whatever happens next
    // Block to chunk coordinates by arithmetic shift, which floors toward negative infinity, so x
    // = -1 maps to chunk -1 rather than 0; taking min/max first makes the box independent of click
    // order.
    int x0 = Math.min(first.getX(), here.getX()) >> 4;
    int x1 = Math.max(first.getX(), here.getX()) >> 4;
    int z0 = Math.min(first.getZ(), here.getZ()) >> 4;
    int z1 = Math.max(first.getZ(), here.getZ()) >> 4;
    // Computed in long so a huge box cannot overflow int before the limit check; e.g. corners in
    // chunks 0..9 and 0..4 give 10 x 5 = 50 chunks, and both ends are inclusive.
    long count = (long) (x1 - x0 + 1) * (z1 - z0 + 1);
    if (count > MAX_CHUNKS) {
      // Refuse, loudly, before touching anything.
      say(op, "laburo: that box is " + (x1 - x0 + 1) + " x " + (z1 - z0 + 1) + " = " + count
          + " chunks; the limit is " + MAX_CHUNKS + ". Nothing was written — the corner is cleared,"
          + " start again with a smaller box.");
      return false;
    }
    // The cast is sound only because count was checked against MAX_CHUNKS just above.
    List<Long> chunks = new ArrayList<>((int) count);
    for (int cx = x0; cx <= x1; cx++) {
      for (int cz = z0; cz <= z1; cz++) {
        chunks.add(ChunkPos.asLong(cx, cz));
      }
    }
    ServerLevel world = op.serverLevel();
    Gen2ZoneOverrides layer = Gen2ZoneOverrides.get(world);
    // The name is taken before setRegion so the same name can be passed in, announced and shown in
    // the chat message.
    String name = layer.nextZoneName();
    // Mode nothing erases what the player authored under the box rather than painting over it.
    Gen2ZoneOverrides.RegionResult result = selection.kind == Gen2ZoneOverrides.KIND_NONE
        ? layer.clearRegion(Gen2MapState.get(world), chunks, op.getName().getString(), false, null)
        : layer.setRegion(
        Gen2MapState.get(world), chunks, selection.kind, op.getName().getString(), name, false);
    // Overrides are broadcast even when nothing was written; the return value is the player count
    // reported in chat.
    int sent = Gen2Map.broadcastOverrides(world);
    // Announce the zone only when something was actually written.
    if (result.written() > 0) {
      Gen2Waypoints.announceZone(world, name);
    }
    int areas = Gen2Waypoints.discoverEnclosedNear(world, chunks);

    StringBuilder sb = new StringBuilder();
    sb.append("laburo: ").append(name).append(" is ").append(kindName(selection.kind))
        .append(" — ").append(result.written()).append(" chunk(s) written");
    if (result.refused() > 0) {
      sb.append(", ").append(result.refused()).append(" REFUSED (");
      boolean firstEntry = true;
      for (Map.Entry<String, Integer> e : result.refusedByZone().entrySet()) {
        if (!firstEntry) {
          sb.append("; ");
        }
        sb.append(e.getValue()).append(" to ").append(e.getKey());
        firstEntry = false;
      }
      // Point at the command that does reassign ground, if that is what was meant.
      sb.append("). The tool never reassigns ground that already belongs to something:"
          + " use `/routes zone expand ").append(name).append(" <from> <to> force`"
          + " if you mean it");
    }
    sb.append('.');
    if (areas > 0) {
      sb.append(' ').append(areas).append(" new area(s) closed by this.");
    }
    sb.append(" Pushed to ").append(sent).append(" player(s). Rename it with"
        + " `/routes zone rename ").append(name).append(" <newName>`.");
    say(op, sb.toString());
    // Success only when at least one chunk was written; a fully refused box reports FAIL.
    return result.written() > 0;
  }

  private static void say(ServerPlayer op, String message) {
    op.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), false);
  }

  /**
   * Must stay in step with MODES; any other byte falls through to a generic label.
   */
  private static String kindName(byte kind) {
    if (kind == Gen2Map.KIND_CITY) {
      return "town";
    }
    if (kind == Gen2Map.KIND_ROAD) {
      return "road";
    }
    if (kind == Gen2ZoneOverrides.KIND_NONE) {
      return "nothing (deletes the zone under it)";
    }
    return "kind " + kind;
  }
}
