// Stand-in for Xaero's Minimap InfoDisplayCompiler, written for this project: the mod only receives it.
package xaero.hud.minimap.info.render.compile;

/** Collects the lines of the minimap's info display; highlighters may add tooltip lines to it. */
public class InfoDisplayCompiler {
}
