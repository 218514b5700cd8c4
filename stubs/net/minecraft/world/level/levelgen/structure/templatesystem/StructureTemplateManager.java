// Stand-in for Minecraft's StructureTemplateManager, written for this project: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads and keeps the structure templates of a server; the mod only passes it along. */
public class StructureTemplateManager {
}
