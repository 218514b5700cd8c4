// Stand-in for Minecraft's MutableComponent, written for this project: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * The one kind of component here. Its contents are either literal text or a translation key
 * (with an optional fallback and format arguments).
 */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, null);
    }

    static MutableComponent translatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args);
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        return setStyle(style.applyFormat(formatting));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style result = style;
        for (ChatFormatting formatting : formats) {
            result = result.applyFormat(formatting);
        }
        return setStyle(result);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The text of the contents alone, without siblings. */
    private String ownText() {
        if (key == null) {
            return text;
        }
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        String formatted = format(pattern, args);
        // A pattern that cannot be filled in is shown as it is.
        return formatted != null ? formatted : pattern;
    }

    /**
     * Fills {@code %s} (the next argument), {@code %1$s} (argument 1) and {@code %%} (a percent
     * sign). Returns null for any other specifier or a missing argument.
     */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            int index;
            if (j > i + 1) {
                if (j + 1 >= pattern.length() || pattern.charAt(j) != '$' || pattern.charAt(j + 1) != 's') {
                    return null;
                }
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 2;
            } else if (j < pattern.length() && pattern.charAt(j) == '%') {
                out.append('%');
                i = j + 1;
                continue;
            } else if (j < pattern.length() && pattern.charAt(j) == 's') {
                index = next++;
                i = j + 1;
            } else {
                return null;
            }
            if (index < 0 || index >= args.length) {
                return null;
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.toString();
    }

    /**
     * This class has no equals or hashCode, so components compare by identity. Minecraft's compare
     * contents, style and siblings.
     */
    @Override
    public String toString() {
        return key == null ? "literal{" + text + "}" : "translation{key='" + key + "'}";
    }
}
