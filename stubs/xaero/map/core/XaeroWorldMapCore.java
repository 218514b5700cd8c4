// Stand-in for Xaero's World Map XaeroWorldMapCore, written for this project: only what the mod calls.
package xaero.map.core;

import xaero.map.WorldMapSession;

public final class XaeroWorldMapCore {
    /** The world map session of the world the client is in, or null; the stand-in game sets it. */
    public static volatile WorldMapSession currentSession;

    private XaeroWorldMapCore() {}
}
