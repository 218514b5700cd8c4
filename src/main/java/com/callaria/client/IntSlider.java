/*
 * Maps the vanilla slider's 0..1 position to an integer between min and max. The last rounded
 * value is kept in a field that both the label and getIntValue read. Each drag calls applyValue,
 * which rounds and then runs the optional callback.
 */
package com.callaria.client;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A labelled integer slider.
 */
public final class IntSlider extends AbstractSliderButton {
    private final int min, max;
    private final String labelKey;
    private final Runnable onChange;
    private int current;

    public IntSlider(int x, int y, int w, int h, String labelKey,
                     int min, int max, int initial, Runnable onChange) {
        // The starting position is the initial value's fraction of the range. For example, min 0,
        // max 100 and initial 40 give 0.4.
        super(x, y, w, h, Component.empty(), (double) (initial - min) / (max - min));
        this.min = min;
        this.max = max;
        this.labelKey = labelKey;
        this.onChange = onChange;
        this.current = initial;
        updateMessage();
    }

    public int getIntValue() {
        return current;
    }

    @Override
    protected void updateMessage() {
        setMessage(Component.translatable(labelKey).append(Component.literal(": " + current)));
    }

    @Override
    protected void applyValue() {
        // Rounds to the nearest step: min 0, max 100 and value 0.374 give 37.
        current = min + (int) Math.round(this.value * (max - min));
        if (onChange != null) onChange.run();
    }
}
