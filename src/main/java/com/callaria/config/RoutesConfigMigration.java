package com.callaria.config;

import com.callaria.Routes;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * One-time carry of the global config file across the mod-id rename
 * ({@code cobblemon_routes} → {@code routes}).
 *
 * <ul>
 *   <li>The {@code routes.json} target is never overwritten once it exists.</li>
 *   <li>The old file is copied and left in place.</li>
 *   <li>A failed copy is only logged; the config then starts from defaults.</li>
 * </ul>
 */
public final class RoutesConfigMigration {

	private static final String LEGACY_FILE = "cobblemon_routes.json";
	private static final String NEW_FILE = "routes.json";

	private RoutesConfigMigration() {}

	/**
	 * Copies the old global file to its new name when the new file does not
	 * exist yet and the old one does.
	 */
	public static void seedFromPreRenameConfig() {
		Path configDir = Platform.getConfigFolder();
		Path target = configDir.resolve(NEW_FILE);
		Path legacy = configDir.resolve(LEGACY_FILE);
		// The target is checked first so an existing routes.json, even one created fresh, is never
		// replaced by the old file.
		if (Files.exists(target)) {
			return; // already carried, or created fresh
		}
		if (!Files.exists(legacy)) {
			return; // fresh install
		}
		try {
			// Needed only if the config folder is absent; it is a no-op when the folder exists.
			Files.createDirectories(configDir);
			// Copy without REPLACE_EXISTING, so a target created after the existence check makes
			// this throw and log instead of overwriting.
			Files.copy(legacy, target, StandardCopyOption.COPY_ATTRIBUTES);
			Routes.LOGGER.info(
				"[Routes] Carried the global config across the mod-id rename: {} -> {}. "
					+ "The old file is left in place for downgrades.",
				LEGACY_FILE, NEW_FILE);
		} catch (IOException | RuntimeException e) {
			Routes.LOGGER.warn(
				"[Routes] Could not carry {} across the rename — the config will start from "
					+ "defaults. Your old settings are still in that file.",
				LEGACY_FILE, e);
		}
	}
}
