// Stand-in for Minecraft's Direction, written for this project: only what the mod calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;

/** The six block faces. North is -z, east is +x, up is +y. */
public enum Direction {
    DOWN("down", Axis.Y, -1, 0, -1, 0),
    UP("up", Axis.Y, -1, 0, 1, 0),
    NORTH("north", Axis.Z, 2, 0, 0, -1),
    SOUTH("south", Axis.Z, 0, 0, 0, 1),
    WEST("west", Axis.X, 1, -1, 0, 0),
    EAST("east", Axis.X, 3, 1, 0, 0);

    private final String name;
    private final Axis axis;
    /** Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down. */
    private final int data2d;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(String name, Axis axis, int data2d, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.axis = axis;
        this.data2d = data2d;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public int get2DDataValue() {
        return data2d;
    }

    /** The face with the negated step. */
    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turned a quarter counter-clockwise seen from above: north, west, south, east. */
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    @Override
    public String toString() {
        return name;
    }

    /** The three axes. */
    public enum Axis {
        X,
        Y,
        Z
    }

    /** The horizontal faces: north, east, south, west. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }
    }
}
