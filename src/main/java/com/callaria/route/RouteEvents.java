package com.callaria.route;

import com.callaria.Routes;
import com.callaria.gen2.SettlementGraph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Routes' own event bus for route completions, route discoveries and city discoveries.
 *
 * <p>A listener that throws is logged and isolated here, so it never stops the
 * other listeners or the caller.
 */
public final class RouteEvents {
    /**
     * Listener lists only grow; there is no unregister, so a listener stays for the life of the
     * process.
     */
    private static final List<RouteCompleted> completed = new ArrayList<>();
    private static final List<RouteDiscovered> discovered = new ArrayList<>();
    private static final List<CityDiscovered> cities = new ArrayList<>();

    private RouteEvents() {
    }

    /** A route between two cities has been completed. */
    @FunctionalInterface
    public interface RouteCompleted {
        void onRouteCompleted(ServerLevel world, BlockPos a, BlockPos b);
    }

    /** An edge of the settlement graph has been discovered. */
    @FunctionalInterface
    public interface RouteDiscovered {
        void onRouteDiscovered(ServerLevel world, SettlementGraph.Edge edge);
    }

    /** A city has been discovered at the given coordinates. */
    @FunctionalInterface
    public interface CityDiscovered {
        void onCityDiscovered(ServerLevel world, int cityX, int cityZ);
    }

    /** Register for route completions; listeners are never removed. */
    public static synchronized void onRouteCompleted(RouteCompleted listener) {
        // Registration is synchronized, but the fire methods read without a lock.
        completed.add(listener);
    }

    /** Register for route discoveries; listeners are never removed. */
    public static synchronized void onRouteDiscovered(RouteDiscovered listener) {
        discovered.add(listener);
    }

    /** Register for city discoveries; listeners are never removed. */
    public static synchronized void onCityDiscovered(CityDiscovered listener) {
        cities.add(listener);
    }

    /** Notify every route-completed listener. */
    public static void fireRouteCompleted(ServerLevel world, BlockPos a, BlockPos b) {
        // Iterating a copy lets a listener register another during the loop without a
        // ConcurrentModificationException; the new one is first called on the next fire.
        for (RouteCompleted listener : List.copyOf(completed)) {
            try {
                listener.onRouteCompleted(world, a, b);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught. An Error still propagates and skips the
                // remaining listeners.
                Routes.LOGGER.warn("[Routes] A route-completed listener failed; the road stands regardless.", e);
            }
        }
    }

    /** Notify every route-discovered listener. */
    public static void fireRouteDiscovered(ServerLevel world, SettlementGraph.Edge edge) {
        // Listeners added during this loop are not called until the next fire.
        for (RouteDiscovered listener : List.copyOf(discovered)) {
            try {
                listener.onRouteDiscovered(world, edge);
            } catch (RuntimeException e) {
                // A failing listener is logged and the loop moves on, so the caller's discovery is
                // never undone by it.
                Routes.LOGGER.warn("[Routes] A route-discovered listener failed; the route stands regardless.", e);
            }
        }
    }

    /** Notify every city-discovered listener. */
    public static void fireCityDiscovered(ServerLevel world, int cityX, int cityZ) {
        // Only the x and z coordinates are passed to these listeners.
        for (CityDiscovered listener : List.copyOf(cities)) {
            try {
                listener.onCityDiscovered(world, cityX, cityZ);
            } catch (RuntimeException e) {
                // The next listener still runs after a failure; the exception stops at this log
                // line.
                Routes.LOGGER.warn("[Routes] A city-discovered listener failed; the town stands regardless.", e);
            }
        }
    }
}
