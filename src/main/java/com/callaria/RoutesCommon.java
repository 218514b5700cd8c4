package com.callaria;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-agnostic boot holding the mod id and a logger.
 */
public final class RoutesCommon {
    /**
     * Same id as Routes.MOD_ID, so both loggers share a name.
     */
    public static final String MOD_ID = "routes";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private RoutesCommon() {}

    public static void init() {
        LOGGER.info("[Routes] common init.");
    }
}
