/*
 * Defines the mod's own options as public instance fields, which ConfigOptions turns into
 * catalogue entries through SOURCE: each field's type picks its kind, its Category annotation its
 * menu tab, and any BoundedDiscrete annotation the range that int values are clamped to on apply.
 * Field initialisers are the factory defaults, read from instances made by fresh().
 * validatePostLoad runs inside ConfigOptions.sanitize on the instance about to be snapshotted and
 * puts defaults back into fields left null or blank.
 */
package com.callaria.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

@Config(name = "routes")
public class RoutesConfig implements ConfigData {

	/**
	 * The {@link ConfigOptions.Source} for this class: the live singleton, a new
	 * default instance, {@link #HIDDEN_FROM_TABS} and {@link #validatePostLoad}.
	 */
	public static final ConfigOptions.Source SOURCE = new ConfigOptions.Source() {
		// register compares this class by identity to ignore a second registration, and all()
		// reads its public instance fields, keeping only boolean, int, float, enum, String and
		// List fields as options.
		@Override public Class<?> type() { return RoutesConfig.class; }
		// Called on each snapshotLive or applyToLive, so those calls read and write whichever
		// instance Routes.cfg() returns at that moment.
		@Override public Object live() { return com.callaria.Routes.cfg(); }
		// snapshotDefaults and sanitize both start from this instance, so changing a field
		// initialiser changes the factory defaults and the value a missing key falls back to.
		@Override public Object fresh() { return new RoutesConfig(); }
		// These names are only filtered out of byCategory; snapshot and apply still read and write
		// them.
		@Override public Set<String> hiddenFromTabs() { return HIDDEN_FROM_TABS; }
		// The cast holds because sanitize only passes instances made by this source's fresh().
		@Override public void validate(Object instance) { ((RoutesConfig) instance).validatePostLoad(); }
	};

	/**
	 * Options that are not shown in the menu tabs. They are still read and
	 * written in the file like every other option.
	 */
	static final Set<String> HIDDEN_FROM_TABS = Set.of(
		"chunk_paint_city_opacity", "chunk_paint_route_opacity", "chunk_paint_area_opacity",
		"map_color_city", "map_color_route", "map_color_area",
		"waypoint_grouping",
		"route_landmark_structure_tags");

	/**
	 * Stored by constant name, so renaming a constant breaks old files: parseEnum falls back to
	 * the first constant, here OFF, not to the TOAST default.
	 */
	public enum ZoneNotification { OFF, TOAST, ANNOUNCEMENT, CHAT }

	/**
	 * Whether route light sources are on:
	 *
	 * <ul>
	 *   <li>{@link #RANDOM} — decided per placement.</li>
	 *   <li>{@link #ON} / {@link #OFF} — forced for every one.</li>
	 * </ul>
	 */
	public enum RouteIllumination { RANDOM, ON, OFF }

	/**
	 * A map color: its RGB value and the matching Xaero color name.
	 */
	public enum MapColor {
		/**
		 * Declaration order matters: an unknown stored name such as a removed color parses to the
		 * first constant, MAGENTA.
		 */
		MAGENTA(0xFF00FF, "PURPLE"),
		ORANGE(0xFF8000, "GOLD"),
		TEAL(0x008080, "DARK_AQUA"),
		RED(0xFF3030, "RED"),
		GREEN(0x30C030, "GREEN"),
		BLUE(0x3060FF, "BLUE"),
		YELLOW(0xFFE020, "YELLOW"),
		WHITE(0xFFFFFF, "WHITE"),
		;
		/** Opaque 0xRRGGBB, alpha bits clear. */
		public final int rgb;
		/** Xaero color name for this color. */
		public final String xaeroColor;
		/**
		 * Example: ORANGE's 0xFF8000 splits into red 0xFF, green 0x80 and blue 0x00.
		 */
		MapColor(int rgb, String xaeroColor) {
			this.rgb = rgb;
			this.xaeroColor = xaeroColor;
		}
	}

	/**
	 * How route waypoints are grouped in Xaero's map: one group per category,
	 * or all in one.
	 */
	public enum WaypointGrouping { PER_CATEGORY, ALL_IN_ONE }

	// Every option carries its category explicitly.

	@ConfigEntry.Category("generation")
	public boolean enable_route_generation = true;

	@ConfigEntry.Category("generation")
	public boolean use_gen2 = true;

	@ConfigEntry.Category("generation")
	public boolean connect_all_structures = false;

	/**
	 * Clamped on apply: a stored 9 becomes 5 and a stored 0 becomes 1; the initialiser itself is
	 * not checked against these bounds.
	 */
	@ConfigEntry.Category("generation")
	@ConfigEntry.BoundedDiscrete(min = 1, max = 5)
	public int max_route_connections = 4;

	// The longest route the generator will build, in blocks.
	@ConfigEntry.Category("generation")
	@ConfigEntry.BoundedDiscrete(min = 400, max = 3200)
	public int route_max_length = 1600;

	@ConfigEntry.Category("generation")
	public boolean route_loop_closing = true;

	/**
	 * On apply the whole list is replaced by a new list of the stored strings; when the key is
	 * missing these two entries stay.
	 */
	@ConfigEntry.Category("settlements")
	public List<String> route_city_structure_tags = new ArrayList<>(List.of(
		"minecraft:village",
		"bca:villages"
	));

	/**
	 * Hidden from the menu tabs, and validatePostLoad puts back an empty list if this is null,
	 * since snapshot iterates it.
	 */
	@ConfigEntry.Category("settlements")
	public List<String> route_landmark_structure_tags = new ArrayList<>();

	@ConfigEntry.Category("settlements")
	public List<String> gen2_settlement_allowlist = new ArrayList<>();

	@ConfigEntry.Category("settlements")
	public List<String> gen2_spawn_blacklist =
		new ArrayList<>(List.of("repurposed_structures:village_ocean"));

	@ConfigEntry.Category("settlements")
	public boolean gen2_confirm_settlements = true;

	@ConfigEntry.Category("settlements")
	public boolean settlement_tiers = true;

	@ConfigEntry.Category("settlements")
	@ConfigEntry.BoundedDiscrete(min = 16, max = 512)
	public int settlement_tier_town_span = 64;

	/**
	 * Town and city spans are clamped separately, each to its own range; nothing here ties one to
	 * the other.
	 */
	@ConfigEntry.Category("settlements")
	@ConfigEntry.BoundedDiscrete(min = 32, max = 1024)
	public int settlement_tier_city_span = 128;

	@ConfigEntry.Category("settlements")
	public boolean route_landmark_keep_out = true;

	@ConfigEntry.Category("settlements")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 10)
	public int route_landmark_pull = 3;

	@ConfigEntry.Category("settlements")
	@ConfigEntry.BoundedDiscrete(min = 16, max = 256)
	public int route_landmark_reach = 96;

	@ConfigEntry.Category("settlements")
	public boolean route_landmark_signs = true;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 3, max = 9)
	public int route_width = 5;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 3, max = 20)
	public int route_water_width = 10;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 10)
	public int route_curviness = 5;

	@ConfigEntry.Category("road_shape")
	public boolean route_straight_bridges = true;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 1, max = 10)
	public int route_max_grade = 8;

	@ConfigEntry.Category("road_shape")
	public boolean route_tunnels = true;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 3, max = 21)
	public int route_tunnel_width = 9;

	@ConfigEntry.Category("road_shape")
	@ConfigEntry.BoundedDiscrete(min = 4, max = 16)
	public int route_tunnel_height = 8;

	@ConfigEntry.Category("road_shape")
	public boolean route_bridges = true;

	@ConfigEntry.Category("road_shape")
	public boolean gen2_terrain_shaping = true;

	@ConfigEntry.Category("road_shape")
	public boolean gen2_corridor_warming = true;

	/**
	 * A STRING option: apply stores the saved text as it is, and validatePostLoad turns null or
	 * blank text, such as three spaces, back into "random".
	 */
	@ConfigEntry.Category("appearance")
	public String path_block_material = "random";

	@ConfigEntry.Category("appearance")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public RouteIllumination route_surface_illumination = RouteIllumination.RANDOM;

	@ConfigEntry.Category("appearance")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public RouteIllumination route_cave_illumination = RouteIllumination.RANDOM;

	@ConfigEntry.Category("appearance")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public RouteIllumination route_underwater_illumination = RouteIllumination.RANDOM;

	@ConfigEntry.Category("spawn")
	public boolean spawn_in_city = true;

	/**
	 * A stored 20000 is clamped to 10000 on apply; 0 is allowed.
	 */
	@ConfigEntry.Category("spawn")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 10000)
	public int spawn_pregen_chunks = 1024;

	@ConfigEntry.Category("display")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public ZoneNotification zone_notification = ZoneNotification.TOAST;

	// Xaero chunk painting; opacities are 0-100.
	@ConfigEntry.Category("display")
	public boolean xaero_chunk_paint = true;

	/**
	 * Each opacity is an int clamped to 0–100 on apply, and the three are hidden from the tabs.
	 */
	@ConfigEntry.Category("display")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 100)
	public int chunk_paint_city_opacity = 13;

	@ConfigEntry.Category("display")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 100)
	public int chunk_paint_route_opacity = 13;

	@ConfigEntry.Category("display")
	@ConfigEntry.BoundedDiscrete(min = 0, max = 100)
	public int chunk_paint_area_opacity = 13;

	@ConfigEntry.Category("display")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public WaypointGrouping waypoint_grouping = WaypointGrouping.ALL_IN_ONE;

	// Category colors for the three map surfaces (city / route / area).
	@ConfigEntry.Category("display")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public MapColor map_color_city = MapColor.MAGENTA;

	@ConfigEntry.Category("display")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public MapColor map_color_route = MapColor.ORANGE;

	@ConfigEntry.Category("display")
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public MapColor map_color_area = MapColor.TEAL;

	/**
	 * Replaces null enum values, a blank path material and a null landmark tag
	 * list with their defaults. Also run inside {@link ConfigOptions#sanitize}.
	 */
	public void validatePostLoad() {
		// Each fallback repeats its field's initialiser, so a changed default must be changed in
		// both places.
		if (zone_notification == null) zone_notification = ZoneNotification.TOAST;
		if (route_surface_illumination == null) route_surface_illumination = RouteIllumination.RANDOM;
		if (route_cave_illumination == null) route_cave_illumination = RouteIllumination.RANDOM;
		if (route_underwater_illumination == null) route_underwater_illumination = RouteIllumination.RANDOM;
		if (path_block_material == null || path_block_material.isBlank()) path_block_material = "random";
		if (map_color_city == null) map_color_city = MapColor.MAGENTA;
		if (map_color_route == null) map_color_route = MapColor.ORANGE;
		if (map_color_area == null) map_color_area = MapColor.TEAL;
		if (waypoint_grouping == null) waypoint_grouping = WaypointGrouping.ALL_IN_ONE;
		// Only null is replaced here; an empty list is kept as it is.
		if (route_landmark_structure_tags == null) route_landmark_structure_tags = new ArrayList<>();
	}
}
