package com.callaria.config;

import com.callaria.Routes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * One catalogue of every option in the config, built by reflection over the
 * public instance fields of every registered {@link Source}. It maps options to
 * and from NBT for both the live config instances and fresh default-filled ones,
 * and clamps int options to their {@code @ConfigEntry.BoundedDiscrete} bounds.
 *
 * <p>A source whose field names repeat an option already registered by another
 * source is rejected as a whole and logged.
 */
public final class ConfigOptions {
	private ConfigOptions() {}

	public enum Kind { BOOLEAN, INT, FLOAT, STRING, ENUM, STRING_LIST }

	/**
	 * A config-bearing class as the catalogue sees it: its type (for the
	 * reflected field catalogue), how to reach its live instance, a fresh
	 * default-filled instance, the option names hidden from the menu tabs and
	 * an optional post-load validator hook.
	 */
	public interface Source {
		Class<?> type();
		/** The live instance. */
		Object live();
		/** A fresh default-filled instance. */
		Object fresh();
		/**
		 * Option names that must not show up in the menu tabs. Empty for
		 * sources whose every option should show.
		 */
		default Set<String> hiddenFromTabs() { return Set.of(); }
		/**
		 * Post-load validation hook, run inside {@link #sanitize} against the
		 * instance that is then snapshotted. Defaults to a no-op.
		 */
		default void validate(Object instance) {}
	}

	/**
	 * One option. {@code min/max} come from the {@code BoundedDiscrete}
	 * annotation for INT options and are the int range otherwise.
	 */
	public record Option(
			String name,
			String category,          // the @Category value, or "general" when absent
			Kind kind,
			long min, long max,
			Field field,
			Source source) {

		/** Parse a persisted enum string back into this field's enum constant; unknown names give the first constant. */
		public Enum<?> parseEnum(String constantName) {
			try {
				return Enum.valueOf((Class<Enum>) field.getType(), constantName);
			} catch (IllegalArgumentException e) {
				return (Enum<?>) field.getType().getEnumConstants()[0];
			}
		}
	}

	/** The registered option sources, in registration order. */
	private static final List<Source> sources = new ArrayList<>();
	private static List<Option> all;
	/** The factory-default value tree, computed lazily. Invalidated on register. */
	private static volatile CompoundTag defaults;

	/**
	 * Add an option source. Ignored if its class is already registered; any
	 * field whose name collides with an already-registered option drops the
	 * whole source with an error log.
	 */
	public static synchronized void register(Source source) {
		for (Source existing : sources) {
			// A class already registered returns here before any collision check, so registering
			// the same source twice is a silent no-op rather than a logged conflict.
			if (existing.type() == source.type()) return;
		}
		Set<String> yaRegistrados = new HashSet<>();
		// Collisions are checked against the merged catalogue, so only fields of a supported kind
		// count; a repeated name of an unsupported type in an earlier source does not block this
		// one.
		for (Option o : all()) yaRegistrados.add(o.name());
		List<String> chocan = new ArrayList<>();
		for (Field f : source.type().getFields()) {
			// Static fields never become options, so a static field sharing an option name is not
			// a collision.
			if (!Modifier.isStatic(f.getModifiers()) && yaRegistrados.contains(f.getName()))
				chocan.add(f.getName());
		}
		if (!chocan.isEmpty()) {
			Routes.LOGGER.error("[Routes] {} no se registro en el catalogo de opciones: repite {} nombre(s) ya declarados por otra fuente ({}). Dos mods no pueden declarar la misma opcion.",
				source.type().getName(), chocan.size(), String.join(", ", chocan));
			// Nothing is added for a colliding source, so the cached catalogue and defaults stay
			// valid and need no reset.
			return;
		}
		sources.add(source);
		// Both caches are reset together because the defaults tree is a snapshot over the
		// catalogue; keeping one stale would drop or miss the new source's options.
		all = null; // re-discover
		defaults = null; // re-derive the factory defaults on next use
	}

	/**
	 * The factory-default value tree, derived once from fresh instances and cached.
	 */
	public static CompoundTag defaults() {
		// Read once into a local so a concurrent register that nulls the field cannot make this
		// return null; two threads racing here may each compute the tree, which gives the same
		// result.
		CompoundTag d = defaults;
		if (d == null) {
			d = snapshotDefaults();
			defaults = d;
		}
		return d;
	}

	/**
	 * The merged catalogue: each source's public instance fields of a supported
	 * type, sources in registration order. Built lazily and cached until the
	 * next {@link #register}.
	 */
	public static synchronized List<Option> all() {
		if (all == null) {
			List<Option> list = new ArrayList<>();
			for (Source source : sources) {
			for (Field f : source.type().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				ConfigEntry.Category category = f.getAnnotation(ConfigEntry.Category.class);
				Class<?> t = f.getType();
				Kind kind;
				// Non-int kinds keep the full int range, so only INT options with a
				// BoundedDiscrete annotation are ever narrowed.
				long min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
				if (t == boolean.class) kind = Kind.BOOLEAN;
				else if (t == int.class) {
					kind = Kind.INT;
					ConfigEntry.BoundedDiscrete bounds = f.getAnnotation(ConfigEntry.BoundedDiscrete.class);
					if (bounds != null) { min = bounds.min(); max = bounds.max(); }
				}
				else if (t == float.class) kind = Kind.FLOAT;
				else if (t.isEnum()) kind = Kind.ENUM;
				else if (t == String.class) kind = Kind.STRING;
				else if (List.class.isAssignableFrom(t)) kind = Kind.STRING_LIST;
				else continue;
				list.add(new Option(f.getName(),
					category != null ? category.value() : "general",
					kind, min, max, f, source));
			}
			}
			// The cached list is unmodifiable, so callers cannot alter the catalogue between
			// registrations.
			all = List.copyOf(list);
		}
		return all;
	}

	/**
	 * The category names present in the catalogue, in first-seen order,
	 * minus those in {@code exclude}.
	 */
	public static List<String> categoriesExcept(Set<String> exclude) {
		List<String> out = new ArrayList<>();
		for (Option o : all()) {
			// A list lookup keeps first-seen order; the cost is linear per option, which is fine
			// for a catalogue of a few dozen entries.
			if (!exclude.contains(o.category()) && !out.contains(o.category()))
				out.add(o.category());
		}
		return out;
	}

	/** Options under {@code category}, without those their source hides from the tabs. */
	public static List<Option> byCategory(String category) {
		// Hidden options are filtered only here; snapshot and apply still read and write them.
		return all().stream()
			.filter(o -> o.category().equals(category) && !o.source().hiddenFromTabs().contains(o.name()))
			.toList();
	}

	// --- The one mapping ---------------------------------------------------

	/** A snapshot of every live option. */
	public static CompoundTag snapshotLive() {
		return snapshot(Source::live);
	}

	/** A snapshot computed from fresh default-filled instances. */
	public static CompoundTag snapshotDefaults() {
		Map<Source, Object> instances = freshInstances();
		// Reads come only from instances created for this call, so the live config is never
		// touched.
		return snapshot(instances::get);
	}

	/** Write the given values into the live instances. */
	public static void applyToLive(CompoundTag values) {
		apply(values, Source::live);
	}

	/**
	 * Applies {@code in} onto fresh instances, runs each source's validator and
	 * snapshots the result back, so unknown keys drop out, missing keys take
	 * their defaults and ints are clamped.
	 */
	public static CompoundTag sanitize(CompoundTag in) {
		Map<Source, Object> instances = freshInstances();
		// Keys absent from the input leave the fresh defaults in place, and keys matching no
		// option are never read, so neither reaches the result.
		apply(in, instances::get);
		// Validators run against the exact instances the snapshot below reads.
		for (Map.Entry<Source, Object> e : instances.entrySet()) e.getKey().validate(e.getValue());
		return snapshot(instances::get);
	}

	private static Map<Source, Object> freshInstances() {
		Map<Source, Object> instances = new IdentityHashMap<>();
		// An identity map keys each source by reference, so the same source object always finds
		// its own fresh instance.
		for (Source s : sources) {
			instances.put(s, s.fresh());
		}
		return instances;
	}

	private static CompoundTag snapshot(Function<Source, Object> instanceOf) {
		CompoundTag nbt = new CompoundTag();
		for (Option o : all()) {
			Object cfg = instanceOf.apply(o.source());
			try {
				switch (o.kind()) {
					case BOOLEAN -> nbt.putBoolean(o.name(), o.field().getBoolean(cfg));
					case INT -> nbt.putInt(o.name(), o.field().getInt(cfg));
					case FLOAT -> nbt.putFloat(o.name(), o.field().getFloat(cfg));
					// A null string field is written as the text "null" rather than failing.
					case STRING -> nbt.putString(o.name(), String.valueOf(o.field().get(cfg)));
					// A null enum field throws here; sanitize avoids it by running validators
					// first, snapshotLive does not.
					case ENUM -> nbt.putString(o.name(), ((Enum<?>) o.field().get(cfg)).name());
					case STRING_LIST -> {
						ListTag entries = new ListTag();
						// A null list field throws here, which is why the validator replaces a
						// null landmark tag list before snapshotting.
						for (Object s : (List<?>) o.field().get(cfg))
							entries.add(StringTag.valueOf(String.valueOf(s)));
						nbt.put(o.name(), entries);
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Config field not readable: " + o.name(), e);
			}
		}
		return nbt;
	}

	private static void apply(CompoundTag nbt, Function<Source, Object> instanceOf) {
		for (Option o : all()) {
			// Missing keys are skipped, so the target keeps its current value: the default on a
			// fresh instance, the existing value on the live one.
			if (!nbt.contains(o.name())) continue;
			Object cfg = instanceOf.apply(o.source());
			try {
				switch (o.kind()) {
					case BOOLEAN -> o.field().setBoolean(cfg, nbt.getBoolean(o.name()));
					// Clamped into the annotation's bounds before the field is set.
					case INT -> o.field().setInt(cfg, (int) Math.max(o.min(), Math.min(o.max(), nbt.getInt(o.name()))));
					case FLOAT -> o.field().setFloat(cfg, nbt.getFloat(o.name()));
					case STRING -> o.field().set(cfg, nbt.getString(o.name()));
					// An unrecognised stored name maps to the first constant, e.g. map_color_city
					// falls back to MAGENTA, not to the field's default.
					case ENUM -> o.field().set(cfg, o.parseEnum(nbt.getString(o.name())));
					case STRING_LIST -> {
						// Only string elements are read; a list stored with another element type
						// yields an empty list.
						ListTag entries = nbt.getList(o.name(), Tag.TAG_STRING);
						List<String> out = new ArrayList<>();
						for (int i = 0; i < entries.size(); i++) out.add(entries.getString(i));
						// A new mutable list always replaces the field, so later edits never share
						// the NBT data.
						o.field().set(cfg, out);
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Config field not writable: " + o.name(), e);
			}
		}
	}
}
