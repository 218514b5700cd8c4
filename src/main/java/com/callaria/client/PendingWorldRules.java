package com.callaria.client;

import com.callaria.Routes;
import com.callaria.config.RoutesConfig;
import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesSetup;
import com.callaria.network.SubmitNuzlockeSetupPayload;

import net.minecraft.client.Minecraft;

/**
 * Client-side holder for the world rules parked for the next launch, wrapped in a {@link SubmitNuzlockeSetupPayload}.
 */
public final class PendingWorldRules {
    /**
     * This field is volatile so that a read on another thread sees the latest set() or take().
     */
    private static volatile SubmitNuzlockeSetupPayload pending;

    private PendingWorldRules() {
    }

    public static void set(SubmitNuzlockeSetupPayload rules) {
        pending = rules;
    }

    /**
     * Returns the parked rules and clears them. The client-local preferences they carry are applied to the live config.
     */
    public static SubmitNuzlockeSetupPayload take() {
        // Reading the field into a local and then clearing it means at most one caller gets a
        // non-null payload, unless set() runs between the two steps.
        SubmitNuzlockeSetupPayload r = pending;
        pending = null;
        if (r != null) {
            applyClientPrefs(r.rules());
        }
        return r;
    }

    /** The rules this launch will carry: the parked ones, or the live config when nothing is parked. */
    public static WorldRules currentRules() {
        SubmitNuzlockeSetupPayload r = pending;
        // With nothing parked, the rules are rebuilt from the live config on every call.
        return r != null ? r.rules() : WorldRules.fromLiveConfig();
    }

    /**
     * Copies the client-local preferences into the live config and saves it when something changed, unless
     * {@link WorldRulesSetup#rememberGlobalPreference} handled it.
     */
    private static void applyClientPrefs(WorldRules rules) {
        // Written on the render thread.
        Minecraft.getInstance().execute(() -> {
            RoutesConfig cfg = Routes.cfg();
            boolean changed = false;
            RoutesConfig.ZoneNotification style;
            try {
                // An unknown or missing enum name keeps the current setting instead of failing.
                style = RoutesConfig.ZoneNotification.valueOf(rules.str("zone_notification"));
            } catch (IllegalArgumentException e) {
                style = cfg.zone_notification;
            }
            if (cfg.zone_notification != style) {
                cfg.zone_notification = style;
                changed = true;
            }
            boolean paint = rules.bool("xaero_chunk_paint");
            if (cfg.xaero_chunk_paint != paint) {
                cfg.xaero_chunk_paint = paint;
                changed = true;
            }
            // The config is saved here only when rememberGlobalPreference returns false for these
            // keys.
            if (changed && !WorldRulesSetup.rememberGlobalPreference("zone_notification", "xaero_chunk_paint")) {
                Routes.configHolder().save();
            }
        });
    }
}
