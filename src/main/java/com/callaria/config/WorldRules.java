/*
 * Holds one world's rule values as a tag of option values keyed by option name, and keeps only the
 * keys actually stored. Any read of a missing key falls back to `ConfigOptions.defaults()` at call
 * time. The `with*` methods copy the tag and return a new instance, so an existing instance never
 * changes. `fromNbt` first rewrites legacy keys to current names, then keeps only names listed by
 * `ConfigOptions.all()`. `sanitized()` hands the values to `ConfigOptions.sanitize`. Typed
 * accessors and enum helpers sit on top of the generic readers.
 */
package com.callaria.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class WorldRules {

    // Old save keys mapped to their current option names.
    private static final Map<String, String> LEGACY_KEYS = Map.ofEntries(
            Map.entry("nuzlocke", "enable_nuzlocke"),
            Map.entry("encounterLock", "nuzlocke_first_encounter_lock"),
            Map.entry("healingMode", "healing_mode"),
            Map.entry("starterMode", "starter_selection_mode"),
            Map.entry("starterLevel", "nuzlocke_starter_level"),
            Map.entry("sharedExp", "enable_global_exp_share"),
            Map.entry("expPerKnockout", "mid_battle_exp_enabled"),
            Map.entry("expBoost", "nuzlocke_exp_boost"),
            Map.entry("routeGeneration", "enable_route_generation"),
            Map.entry("pcOnlyAtBlock", "nuzlocke_pc_only_at_block"),
            Map.entry("maxConnections", "max_route_connections"),
            Map.entry("connectAllStructures", "connect_all_structures"),
            Map.entry("routeTrainers", "route_trainers"),
            Map.entry("shinyClause", "nuzlocke_shiny_clause"),
            Map.entry("noForfeit", "nuzlocke_no_forfeit"),
            Map.entry("requireNicknames", "require_nicknames"),
            Map.entry("zoneHud", "nuzlocke_zone_hud"),
            Map.entry("preventLoneCombat", "prevent_lone_combat"),
            Map.entry("enableSoullock", "enable_soul_link"),
            Map.entry("enable_soullock", "enable_soul_link"),
            Map.entry("soullockMaxPlayers", "soul_link_max_players"),
            Map.entry("soullock_max_players", "soul_link_max_players"),
            Map.entry("soullockRequestSeconds", "soul_link_request_seconds"),
            Map.entry("soullock_request_seconds", "soul_link_request_seconds")
    );

    /**
     * Not copied on construction, so each factory and `with*` method passes in a tag it owns.
     */
    private final CompoundTag values;

    private WorldRules(CompoundTag values) {
        this.values = values;
    }

    public static WorldRules defaults() {
        return new WorldRules(ConfigOptions.snapshotDefaults());
    }

    public static WorldRules fromLiveConfig() {
        return new WorldRules(ConfigOptions.snapshotLive());
    }

    public CompoundTag toNbt() {
        // Returns a copy so that callers writing to the result cannot change this instance.
        return values.copy();
    }

    public static WorldRules fromNbt(CompoundTag nbt) {
        // Works on a copy so the legacy rewrite leaves the caller's tag untouched.
        CompoundTag in = nbt.copy();
        for (Map.Entry<String, String> legacy : LEGACY_KEYS.entrySet()) {
            // A current name already present wins. For example, `{"nuzlocke": true}` gains
            // `enable_nuzlocke: true`, but `{"nuzlocke": true, "enable_nuzlocke": false}` keeps
            // false. The old key stays in `in` and survives only if it is itself an option name.
            if (!in.contains(legacy.getValue()) && in.contains(legacy.getKey())) {
                in.put(legacy.getValue(), in.get(legacy.getKey()));
            }
        }
        CompoundTag out = new CompoundTag();
        // Unknown keys are dropped here. Values are copied as stored with no type or range check;
        // that is left to `sanitized()`.
        for (ConfigOptions.Option o : ConfigOptions.all()) {
            if (in.contains(o.name())) {
                out.put(o.name(), in.get(o.name()));
            }
        }
        return new WorldRules(out);
    }

    /**
     * Returns a new instance; `values` itself is passed to `sanitize` and not replaced here.
     */
    public WorldRules sanitized() {
        return new WorldRules(ConfigOptions.sanitize(values));
    }

    /**
     * The fallback is chosen per key. With only `enable_nuzlocke` stored,
     * `bool("enable_nuzlocke")` reads the stored value, while `str("healing_mode")` reads the
     * default tag.
     */
    public boolean bool(String key)  {
        return (values.contains(key) ? values : ConfigOptions.defaults()).getBoolean(key); }
    public int intVal(String key)    {
        return (values.contains(key) ? values : ConfigOptions.defaults()).getInt(key); }
    public float floatVal(String key) {
        return (values.contains(key) ? values : ConfigOptions.defaults()).getFloat(key); }
    public String str(String key)    {
        return (values.contains(key) ? values : ConfigOptions.defaults()).getString(key); }

    public List<String> strList(String key) {
        // Uses the same per-key fallback as the scalar readers and builds a fresh list, so edits
        // to the result do not reach the tag.
        ListTag entries = (values.contains(key) ? values : ConfigOptions.defaults()).getList(key, Tag.TAG_STRING);
        List<String> out = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) out.add(entries.getString(i));
        return out;
    }

    /**
     * Copy-on-write: `this` keeps its old value. The key is not checked against the option list
     * here, but `fromNbt` drops unknown keys on the next load.
     */
    public WorldRules with(String key, boolean v) {
        CompoundTag c = values.copy(); c.putBoolean(key, v); return new WorldRules(c); }
    public WorldRules with(String key, int v) {
        CompoundTag c = values.copy(); c.putInt(key, v); return new WorldRules(c); }
    public WorldRules with(String key, float v) {
        CompoundTag c = values.copy(); c.putFloat(key, v); return new WorldRules(c); }
    public WorldRules with(String key, String v) {
        CompoundTag c = values.copy(); c.putString(key, v); return new WorldRules(c); }
    /**
     * Replaces the whole list under the key rather than appending to it.
     */
    public WorldRules withStrings(String key, List<String> v) {
        CompoundTag c = values.copy();
        ListTag entries = new ListTag();
        for (String s : v) entries.add(StringTag.valueOf(s));
        c.put(key, entries);
        return new WorldRules(c);
    }

    public boolean nuzlocke()           { return bool("enable_nuzlocke"); }
    public boolean encounterLock()      { return bool("nuzlocke_first_encounter_lock"); }
    public String healingMode()         { return str("healing_mode"); }
    public String starterMode()         { return str("starter_selection_mode"); }
    public int starterLevel()           { return intVal("nuzlocke_starter_level"); }
    public boolean sharedExp()          { return bool("enable_global_exp_share"); }
    public boolean expPerKnockout()     { return bool("mid_battle_exp_enabled"); }
    public boolean routeGeneration()    { return bool("enable_route_generation"); }
    public boolean pcOnlyAtBlock()      { return bool("nuzlocke_pc_only_at_block"); }
    public int maxConnections()         { return intVal("max_route_connections"); }
    public boolean connectAllStructures() { return bool("connect_all_structures"); }
    public boolean shinyClause()        { return bool("nuzlocke_shiny_clause"); }
    public boolean aboveLevelCapToPc()  { return bool("nuzlocke_above_level_cap_to_pc"); }
    public boolean noForfeit()          { return bool("nuzlocke_no_forfeit"); }
    /**
     * Gated on `nuzlocke()`: a stored `require_nicknames: true` reads as false while
     * `enable_nuzlocke` is false.
     */
    public boolean requireNicknames()   { return nuzlocke() && bool("require_nicknames"); }
    public boolean zoneHud()            { return bool("nuzlocke_zone_hud"); }
    /**
     * Also gated on `nuzlocke()`, like `requireNicknames`.
     */
    public boolean enableSoulLink()     { return nuzlocke() && bool("enable_soul_link"); }
    public boolean preventLoneCombat()  { return bool("prevent_lone_combat"); }
    public int soulLinkMaxPlayers()     { return intVal("soul_link_max_players"); }
    public int soulLinkRequestSeconds() { return intVal("soul_link_request_seconds"); }

    /**
     * `valueOf` needs the exact constant name, so any stored text that is not one falls back to
     * `TOAST`.
     */
    public RoutesConfig.ZoneNotification zoneNotificationEnum() {
        try {
            return RoutesConfig.ZoneNotification.valueOf(str("zone_notification"));
        } catch (IllegalArgumentException e) {
            return RoutesConfig.ZoneNotification.TOAST;
        }
    }

    /**
     * The caller names which stored field to read. An unmatched value falls back to `RANDOM`.
     */
    public RoutesConfig.RouteIllumination routeIlluminationEnum(String field) {
        try {
            return RoutesConfig.RouteIllumination.valueOf(str(field));
        } catch (IllegalArgumentException e) {
            return RoutesConfig.RouteIllumination.RANDOM;
        }
    }
}
