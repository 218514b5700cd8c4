// Stand-in for Minecraft's InputConstants (com.mojang.blaze3d), written for this project: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Input kinds and key values. Key codes are GLFW numbers. */
public final class InputConstants {
    /** GLFW key code of Escape. */
    public static final int KEY_ESCAPE = 256;
    /** GLFW key code of Backspace. */
    public static final int KEY_BACKSPACE = 259;

    private InputConstants() {}

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** The key of this type with the given code; one shared instance per code. */
        public synchronized Key getOrCreate(int keyCode) {
            return keys.computeIfAbsent(keyCode, code -> new Key(this, code));
        }
    }

    /** One physical input: its type and code (-1 for an unbound key). */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
