// Stand-in for Minecraft's TicketType, written for this project: only what the mod and the stand-in game call.
package net.minecraft.server.level;

import java.util.Comparator;

/**
 * A kind of chunk ticket (a reason to keep chunks loaded): its name, how its values are
 * ordered, and how many ticks a ticket lasts (0: until removed).
 */
public class TicketType<T> {

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    /** How many ticks a ticket of this type lasts; 0 until it is removed. */
    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
