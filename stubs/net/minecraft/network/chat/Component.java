// Stand-in for Minecraft's Component, written for this project: only what the mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * Chat text: literal or translatable contents, a style, and appended siblings. {@link #getString()}
 * is the plain text, with translatable keys resolved through {@link net.minecraft.locale.Language}.
 */
public interface Component extends Message {
    /** The plain text of this component and its siblings. */
    @Override
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent empty() {
        return MutableComponent.literal("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatable(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, null, args);
    }

    /** Translatable text that shows {@code fallback} when the key is in no language file. */
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.translatable(key, fallback, new Object[0]);
    }
}
