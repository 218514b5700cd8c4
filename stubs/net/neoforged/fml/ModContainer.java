// Stand-in for NeoForge's ModContainer, written for this project: only what the mod and the stand-in game call.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** One loaded mod: its id and the extension points it registered. */
public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();

    /**
     * Made from the id alone; NeoForge's is abstract, built from mod info.
     */
    public ModContainer(String modId) {
        this.modId = modId;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** The extension registered for the point, if any (the stand-in game's mod list asks for the config screen). */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
