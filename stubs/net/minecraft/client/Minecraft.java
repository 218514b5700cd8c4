// Stand-in for Minecraft's Minecraft (the client), written for this project: only what the mod calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * The client: its player, font, in-game overlay, toasts, open screen and task queue. The client
 * thread is the thread that first asks for the instance.
 */
public class Minecraft {
    /** The scaled GUI size every screen is laid out in. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    /** The player in the world; null while no world is joined. */
    public LocalPlayer player;
    /** The open screen; null when none is open. */
    public Screen screen;
    public final Font font;
    public final Gui gui;

    private final ToastComponent toasts;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final Thread gameThread;

    private Minecraft() {
        this.gameThread = Thread.currentThread();
        this.font = new Font();
        this.gui = new Gui(this);
        this.toasts = new ToastComponent(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    /** Queues a task for the client thread, always; it runs at the next {@link #runAllTasks}. */
    public void tell(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs the task now when called on the client thread, otherwise queues it. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Runs every queued task, including ones queued while running. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            task.run();
        }
    }

    /** Opens {@code screen} at the GUI size (or closes the open one with null). */
    public void setScreen(Screen screen) {
        // The old screen's removed() is not called, unlike Minecraft, which calls it on switching.
        // Null here also opens no title screen in its place.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
            System.out.println("[screen] " + screen.getTitle().getString());
        }
    }
}
