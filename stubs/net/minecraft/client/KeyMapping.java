// Stand-in for Minecraft's KeyMapping, written for this project: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named key binding. Each press of its key adds one click; {@link #consumeClick} takes them
 * back one at a time.
 */
public class KeyMapping {
    /** Every mapping by name, as created. */
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    /** The controls-screen group, e.g. "key.categories.routes". */
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /** A press of {@code key}: one click for every mapping bound to it. Unbound keys (-1) press nothing. */
    public static void click(InputConstants.Key key) {
        if (key.getValue() == -1) {
            return;
        }
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) {
                synchronized (mapping) {
                    mapping.clickCount++;
                }
            }
        }
    }

    /** Takes one pending click; false when none is left. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Rebinds the mapping, as the controls screen does. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /** The key bound to this mapping (NeoForge's accessor); value -1 when unbound. */
    public InputConstants.Key getKey() {
        return key;
    }
}
