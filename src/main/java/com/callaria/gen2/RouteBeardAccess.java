package com.callaria.gen2;

import java.util.List;

/**
 * Access to the corridor segments attached to the beardifier.
 */
public interface RouteBeardAccess {
    /** The chunk's terrain-shaping corridor segments. */
    void routes$setSegments(List<RouteDensity.Segment> segments);

    /**
     * Returns the list set by routes$setSegments.
     */
    List<RouteDensity.Segment> routes$getSegments();
}
