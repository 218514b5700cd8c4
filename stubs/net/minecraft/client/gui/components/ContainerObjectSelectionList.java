// Stand-in for Minecraft's ContainerObjectSelectionList, written for this project: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/** A list whose entries hold widgets of their own; clicks on an entry go to its widgets. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /** An entry with child widgets. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E>
            implements ContainerEventHandler {
        private GuiEventListener focused;

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (focused != null && focused != listener) {
                focused.setFocused(false);
            }
            focused = listener;
            if (listener != null) {
                listener.setFocused(true);
            }
        }

        /** Losing the focus also takes it from the focused child. */
        @Override
        public void setFocused(boolean focused) {
            if (!focused) {
                setFocused(null);
            }
        }
    }
}
