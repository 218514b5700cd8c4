package com.callaria.waypoint;

import com.callaria.Routes;
import com.callaria.gen2.Gen2Progress;
import com.callaria.gen2.Gen2Waypoints;
import com.callaria.route.RouteGenerator;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.MutableWaystone;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.event.GenerateWaystoneNameEvent;
import net.blay09.mods.waystones.api.event.WaystoneActivatedEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Routes' layer on top of the Waystones mod (the network itself is Waystones'):
 *
 * <ul>
 *   <li><b>Naming:</b> a newly generated waystone is named after the city at
 *       its position.</li>
 *   <li><b>Activation:</b> an activated overworld waystone is renamed into its
 *       city when needed and registered as that city's waystone.</li>
 * </ul>
 */
public final class WaystoneIntegration {
	private WaystoneIntegration() {
	}

	public static void register() {
		Balm.getEvents().onEvent(WaystoneActivatedEvent.class, WaystoneIntegration::onActivated);
		// Naming a waystone names it after the city at its position, so the
		// waystone label and the city always share one name.
		Balm.getEvents().onEvent(
				GenerateWaystoneNameEvent.class,
				WaystoneIntegration::onGenerateName);
		Routes.LOGGER.info("[Routes] Waystones integration enabled (named cities + waypoint toasts).");
	}

	private static void onGenerateName(
			GenerateWaystoneNameEvent event) {
		Waystone waystone = event.getWaystone();
		if (waystone == null) return;
		BlockPos pos = waystone.getPos();
		// In Gen 2 the name is left unset when no city is known at the position.
		if (Gen2Progress.gen2Armed()) {
			// Gen 2: only overworld waystones take a city name, and only where a
			// city is known at that position.
			if (!Level.OVERWORLD.equals(waystone.getDimension())) return;
			String name = Gen2Waypoints.cityNameAt(pos.getX(), pos.getZ());
			if (name != null) {
				event.setName(Component.literal(name));
			}
			return;
		}
		// Pre-Gen-2: the waystone carries the predicted name of the city at its position.
		event.setName(Component.literal(
				RouteGenerator.predictedCityName(pos)));
	}

	private static void onActivated(WaystoneActivatedEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) return;
		Waystone waystone = event.getWaystone();
		if (waystone == null) return;
		MinecraftServer server = player.getServer();
		if (server == null) return;
		BlockPos pos = waystone.getPos();
		ServerLevel world = server.getLevel(waystone.getDimension());
		// Only overworld waystones are handled; activations in other dimensions are ignored.
		if (world == null || world != server.overworld()) return;

		if (Gen2Progress.gen2Armed()) {
			// Gen 2: resolve the city under this waystone, rename the waystone into
			// it if its name differs, and record the visit.
			Gen2Waypoints.CityId id = Gen2Waypoints.cityIdentity(world, pos.getX(), pos.getZ());
			if (waystone instanceof MutableWaystone mutable) {
				// A null name is compared as an empty string, so it always differs from a city
				// name and gets renamed.
				String current = waystone.getName() != null ? waystone.getName().getString() : "";
				if (!id.name().equals(current)) {
					// Rename failures are only logged, so the visit and city registration below
					// still run.
					try {
						mutable.setName(Component.literal(id.name()));
					} catch (Throwable t) {
						Routes.LOGGER.warn("[Routes] Could not rename waystone: {}", t.toString());
					}
				}
			}
			// Registration uses the resolved city name even if the rename failed.
			Gen2Waypoints.recordCityVisit(world, id, pos);
			RouteGenerator.registerWaystoneCity(world, pos, id.name());
			return;
		}
		// Pre-Gen-2: a nameless waystone takes the predicted city name; one that
		// already has a name keeps it. Either way it is registered under that name.
		String name = waystone.getName() != null ? waystone.getName().getString() : "";
		if (name.isBlank()) {
			// A blank name, including one made only of whitespace, counts as nameless here.
			name = RouteGenerator.predictedCityName(pos);
			try {
				if (waystone instanceof MutableWaystone mutable) {
					mutable.setName(Component.literal(name));
				}
			} catch (Throwable t) {
				Routes.LOGGER.warn("[Routes] Could not rename nameless waystone: {}", t.toString());
			}
		}
		// A waystone that already has a name is registered under that name, even if it differs
		// from the predicted city.
		RouteGenerator.registerWaystoneCity(world, pos, name);
	}
}
