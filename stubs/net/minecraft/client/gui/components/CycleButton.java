// Stand-in for Minecraft's CycleButton, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * A button stepping through a fixed list of values; each press moves to the next one (wrapping
 * round) and calls the {@link OnValueChange}. Its message reads "name: value".
 */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, int index, T value,
                        List<T> values, Function<T, Component> valueStringifier,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.index = index;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        updateValue(value);
    }

    /** A builder over {@code true}, {@code false}, shown as ON and OFF. */
    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        // The game shows its "options.on"/"options.off" texts, ON and OFF in English.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"))
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                .withInitialValue(initialValue);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    @Override
    public void onPress() {
        // Always steps forward; the game steps back instead while Shift is held.
        index = Math.floorMod(index + 1, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    private void updateValue(T value) {
        this.value = value;
        setMessage(Component.empty().append(name).append(Component.literal(": "))
                .append(valueStringifier.apply(value)));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        /** Starts on the initial value, or on the first value when none was given. */
        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                                     OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T start = initialValue != null ? initialValue : values.get(0);
            int index = values.indexOf(start);
            return new CycleButton<>(x, y, width, height, name, Math.max(index, 0), start,
                    List.copyOf(values), valueStringifier, onValueChange);
        }
    }
}
