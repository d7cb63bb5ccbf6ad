/*
 * Grid coordinate with a mutable row and column, plus the geometry the board code uses on it:
 * squared distances, an integer square root that turns them into whole-cell ranges, and two ways
 * of coding the direction from one cell to another. Positions are changed in place by copyFrom and
 * setCoords, which return this so calls can chain. readFrom and writeTo store a position as two
 * bytes, row first.
 */
package app.board.grid;

import java.io.IOException;
import game.data.io.DataReader;
import game.data.io.DataWriter;

public class Position {
    public static final int DIR_EAST = 3;
    public static final int DIR_NORTH = 0;
    public static final int DIR_WEST = 2;
    public static final int DIR_SOUTH = 1;
    public static final int NO_DIR = -1;
    // Step direction indexed by [row delta + 1][column delta + 1]; -1 means no move.
    private static final int[][] DIRECTION_TABLE = {{7, 1, 5}, {3, -1, 2}, {4, 0, 6}};

    public static final int STEP_SOUTH_EAST = 6;
    public static final int STEP_NORTH_EAST = 5;
    public static final int STEP_EAST = 2;
    public static final int STEP_NORTH = 1;
    public static final int STEP_SOUTH_WEST = 4;
    public static final int STEP_SOUTH = 0;
    public static final int STEP_WEST = 3;
    public static final int STEP_NORTH_WEST = 7;
    public int row;
    public int column;

    public Position(Position other) {
        this.row = other.row;
        this.column = other.column;
    }

    public Position(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public Position() {
    }

    /**
     * Marks the position as unset; -1 lies outside every grid, so isInside returns false for a
     * cleared position.
     */
    public void clear() {
        this.row = -1;
        this.column = -1;
    }

    /**
     * Reads the same two-byte layout that writeTo emits, row first then column.
     */
    public void readFrom(DataReader stream) throws IOException {
        this.row = stream.readByte();
        this.column = stream.readByte();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Position) {
            return this.row == ((Position) o).row && this.column == ((Position) o).column;
        }
        return false;
    }

    /**
     * Works only for the eight neighbouring cells. Both deltas are shifted by one to index the 3x3
     * table, so a step from (4,4) to (5,5) reads table[2][2], which is 6. The same cell hits the
     * -1 centre, and a cell two or more away fails the bounds test; both throw.
     */
    public int stepDirection(Position into) throws Exception {
        int dx = into.row - this.row + 1;
        int dy = into.column - this.column + 1;
        if (dx >= 0 && dx <= 2 && dy >= 0 && dy <= 2) {
            int direction = Position.DIRECTION_TABLE[dx][dy];
            if (direction < 0) {
                throw new Exception("Unknown direction");
            }
            return direction;
        }
        throw new Exception("Unknown direction");
    }

    public boolean isInside(int rows, int columns) {
        return this.row >= 0 && this.row < rows && this.column >= 0 && this.column < columns;
    }

    public void writeTo(DataWriter stream) throws IOException {
        stream.writeByte(this.row);
        stream.writeByte(this.column);
    }

    public Position copyFrom(Position other) {
        this.row = other.row;
        this.column = other.column;
        return this;
    }

    public Position setCoords(int row, int column) {
        this.row = row;
        this.column = column;
        return this;
    }

    /**
     * Binary search for the root, starting at 32768 and halving the step each round; an exact
     * square returns as soon as it is hit. For 10 the guess walks down to 4, then 2, then rises to
     * 3, which is returned.
     */
    public static int integerSqrt(int input) {
        if (input <= 0) {
            return 0;
        }
        int result = 32768;
        for (int delta = 16384; delta > 0; delta >>= 1) {
            if (result * result > input) {
                result -= delta;
            } else {
                if (result * result >= input) {
                    return result;
                }
                result += delta;
            }
        }
        return result;
    }

    /**
     * Kept squared so callers can compare against a squared radius without taking a root.
     */
    public int distanceSquared(Position other) {
        int dx = other.row - this.row;
        int dy = other.column - this.column;
        return dx * dx + dy * dy;
    }

    /**
     * Orthogonal direction code: 2 or 0 when the row grows or shrinks, 3 or 1 when only the column
     * changes. The row is tested first, so a diagonal step reports its row change, and the same
     * cell throws.
     */
    public int directionTo(Position next) throws Exception {
        if (next.row > this.row) {
            return 2;
        }
        if (next.row < this.row) {
            return 0;
        }
        if (next.column > this.column) {
            return 3;
        }
        if (next.column < this.column) {
            return 1;
        }
        throw new Exception();
    }
}
