/*
 * Persists the world's rules as saved data in the overworld's storage under `KEY`, together with a
 * flag saying whether the world has been configured. Reads go through `worldRules()`, which
 * returns defaults when nothing is stored. `configureWorld` and `unconfigureWorld` change the
 * state and mark it dirty so it gets written.
 */
package com.callaria.config;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class WorldRulesData extends SavedData {

    public static final String KEY = "routes_world_rules";

    private boolean worldConfigured = false;
    /**
     * Null until the world is configured, or until rules are loaded from a save that holds them.
     */
    private WorldRules worldRules;

    public static SavedData.Factory<WorldRulesData> type() {
        // No data fixer type: the level file's upgrade steps do not apply to this compound.
        return new SavedData.Factory<>(WorldRulesData::new, WorldRulesData::fromNbt, null);
    }

    public static WorldRulesData get(MinecraftServer server) {
        // Always uses the overworld, so there is one instance per server; the first call creates
        // an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(type(), KEY);
    }

    public boolean isWorldConfigured() {
        return worldConfigured;
    }

    public WorldRules worldRules() {
        return worldRules != null ? worldRules : WorldRules.defaults();
    }

    /**
     * Returns false without marking dirty when the world was not configured.
     */
    public boolean unconfigureWorld() {
        if (!worldConfigured) return false;
        worldConfigured = false;
        worldRules = null;
        setDirty();
        return true;
    }

    public void configureWorld(WorldRules rules) {
        this.worldConfigured = true;
        this.worldRules = rules;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
        nbt.putBoolean("worldConfigured", worldConfigured);
        // When no rules are held, the defaults are written. After a reload, `worldRules` is
        // therefore non-null even for an unconfigured world.
        nbt.put("worldRules", worldRules().toNbt());
        return nbt;
    }

    public static WorldRulesData fromNbt(CompoundTag nbt, HolderLookup.Provider lookup) {
        WorldRulesData data = new WorldRulesData();
        data.worldConfigured = nbt.getBoolean("worldConfigured");
        if (nbt.contains("worldRules")) {
            // Goes through `WorldRules.fromNbt`, so legacy keys are migrated and unknown keys
            // dropped on every load.
            data.worldRules = WorldRules.fromNbt(nbt.getCompound("worldRules"));
        }
        return data;
    }
}
