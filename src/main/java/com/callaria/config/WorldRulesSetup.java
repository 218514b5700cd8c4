/*
 * Connects world rules to the server lifecycle and to client setup packets. At start it runs the
 * registered migrations, stores rules parked by a singleplayer create-world screen if the world is
 * not yet configured, then makes the stored rules the live config after backing up the global one.
 * At stop the backup is written back and saved. Setup packets from an owner or an operator store
 * the rules, make them live, and broadcast a summary assembled from the registered contributors.
 */
package com.callaria.config;

import com.callaria.Routes;
import com.callaria.client.PendingWorldRules;
import com.callaria.network.SubmitNuzlockeSetupPayload;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WorldRulesSetup {

    /**
     * Run in registration order at each server start.
     */
    private static final List<Consumer<MinecraftServer>> migrations = new ArrayList<>();

    private static final List<Function<WorldRules, String>> summaries = new ArrayList<>();

    private WorldRulesSetup() {
    }

    public static synchronized void addMigration(Consumer<MinecraftServer> migration) {
        migrations.add(migration);
    }

    public static synchronized void addSummaryContributor(Function<WorldRules, String> contributor) {
        summaries.add(contributor);
    }

    public static void register() {
        LifecycleEvent.SERVER_STARTED.register(s -> {
            // Iterates a copy so a registration made during the loop does not disturb it; one
            // failing migration is logged and the rest still run.
            for (Consumer<MinecraftServer> m : List.copyOf(migrations)) {
                try {
                    m.accept(s);
                } catch (RuntimeException e) {
                    Routes.LOGGER.warn(
                            "[Routes] A world-rules migration failed; continuing with the rules as stored.", e);
                }
            }
            WorldRulesData data = WorldRulesData.get(s);
            if (s.isSingleplayer()) {
                SubmitNuzlockeSetupPayload parked = PendingWorldRules.take();
                // Parked rules are ignored when the world already has rules, as when an existing
                // save is reopened.
                if (parked != null && !data.isWorldConfigured()) {
                    data.configureWorld(parked.rules().sanitized());
                    Routes.LOGGER.info(
                            "[Routes] Create-screen rules applied at server start (before worldgen).");
                }
            }
            // Runs whether or not parked rules were applied; it returns early for an unconfigured
            // world.
            adoptWorldRules(data);
        });
        LifecycleEvent.SERVER_STOPPED.register(s -> {
            restoreGlobalConfig();
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SubmitNuzlockeSetupPayload.ID,
                SubmitNuzlockeSetupPayload.CODEC,
                (SubmitNuzlockeSetupPayload payload, NetworkManager.PacketContext ctx) -> {
                    ServerPlayer sender = (ServerPlayer) ctx.getPlayer();
                    // The work is queued rather than done inside the receiver, so saved data and
                    // live config are changed in the queued task.
                    ctx.queue(() -> apply(sender.getServer(), sender, payload));
                });
        Routes.LOGGER.info("[Routes] World-rules setup registered (create-world tabs only).");
    }

    // Live config as it was before world rules took over; null while no world rules are active.
    private static CompoundTag globalConfigBackup;

    private static void adoptWorldRules(WorldRulesData data) {
        if (!data.isWorldConfigured()) return;
        // The backup is taken only once. A later adopt, whether through `reapplyWorldRules` or a
        // second setup packet, keeps the original global values instead of backing up the world's
        // rules.
        if (globalConfigBackup == null) globalConfigBackup = ConfigOptions.snapshotLive();

        ConfigOptions.applyToLive(data.worldRules().toNbt());
        Routes.LOGGER.info("[Routes] World rules are now the live config for this session.");
    }

    public static void reapplyWorldRules(WorldRulesData data) {
        adoptWorldRules(data);
    }

    public static boolean worldRulesActive() {
        return globalConfigBackup != null;
    }

    /**
     * Copies the named fields' current live values into the backup so they survive the restore at
     * stop. Returns false when no world rules are active.
     */
    public static boolean rememberGlobalPreference(String... fields) {
        if (globalConfigBackup == null) return false;
        CompoundTag live = ConfigOptions.snapshotLive();
        for (String field : fields) {
            if (live.contains(field)) globalConfigBackup.put(field, live.get(field));
        }
        return true;
    }

    public static void revertToGlobalConfig() {
        restoreGlobalConfig();
    }

    private static void restoreGlobalConfig() {
        // Because the backup is cleared, a second call does nothing and `worldRulesActive()`
        // becomes false.
        if (globalConfigBackup == null) return;
        ConfigOptions.applyToLive(globalConfigBackup);
        globalConfigBackup = null;
        Routes.configHolder().save();
    }

    private static boolean canConfigure(MinecraftServer s, ServerPlayer player) {
        // Permission level 2 or higher, or the singleplayer owner.
        return s.isSingleplayerOwner(player.getGameProfile()) || player.hasPermissions(2);
    }

    private static void apply(MinecraftServer s, ServerPlayer sender, SubmitNuzlockeSetupPayload payload) {
        if (sender == null || !canConfigure(s, sender)) return;
        WorldRulesData data = WorldRulesData.get(s);
        // Pre-world packets never overwrite an existing configuration; other packets replace it.
        if (payload.preWorld() && data.isWorldConfigured()) return;
        WorldRules rules = payload.rules().sanitized();
        data.configureWorld(rules);
        adoptWorldRules(data);

        StringBuilder summary = new StringBuilder();
        // A contributor that throws or returns null or blank text is skipped. For example, the
        // parts "Nuzlocke", null and "Soul Link" give "Nuzlocke · Soul Link".
        for (Function<WorldRules, String> c : List.copyOf(summaries)) {
            String part;
            try {
                part = c.apply(rules);
            } catch (RuntimeException e) {
                continue;
            }
            if (part != null && !part.isBlank()) {
                if (summary.length() > 0) summary.append(" · ");
                summary.append(part);
            }
        }
        // Used when no contributor gave any text.
        if (summary.length() == 0) summary.append("world rules applied");

        s.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.routes.setup.applied", summary.toString())
                        .withStyle(ChatFormatting.GOLD),
                false);
        Routes.LOGGER.info("[Routes] World rules set by {}: {}.", sender.getGameProfile().getName(), summary);
    }
}
