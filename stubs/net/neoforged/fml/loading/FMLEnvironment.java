// Stand-in for NeoForge's FMLEnvironment, written for this project.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/**
 * dist can be written here, unlike NeoForge's final field.
 */
public final class FMLEnvironment {
    /** The physical side; the loader (the stand-in game) sets it before constructing any mod. */
    public static Dist dist;

    private FMLEnvironment() {}
}
