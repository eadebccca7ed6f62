/*
 * Holds a wrapped position: the constructor reduces both coordinates modulo the arena size, so
 * every Cell, including those built by neighbor, lies in 0..14 by 0..12. ROW_MAJOR_ORDER is built
 * once at class load through that constructor, and rowMajorIndex, hashCode and equals all rest on
 * the two wrapped fields.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Portal;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Math2;

/**
 * A cell of the 15 x 13 arena, (0,0) being the top-left one. Like SubCell, the coordinates wrap
 * around the arena, so stepping off one edge re-enters at the opposite one.
 */
public final class Cell {

    /**
     * The 195 cells row by row from the top-left, so a cell's index in it is its rowMajorIndex.
     */
    public static final List<Cell> ROW_MAJOR_ORDER = rowMajorOrder();

    private final int mX, mY;

    public Cell(int x, int y) {
        // floorMod keeps negatives in range: x = -1 gives 14, x = 15 gives 0.
        mX = Math2.floorMod(x, 15);
        mY = Math2.floorMod(y, 13);
    }

    private static List<Cell> rowMajorOrder() {
        List<Cell> cells = new ArrayList<>(195);
        // y in the outer loop adds each row of 15 in turn, matching rowMajorIndex.
        for (int y = 0; y < 13; y++)
            for (int x = 0; x < 15; x++)
                cells.add(new Cell(x, y));
        return Collections.unmodifiableList(cells);
    }

    public int x() { return mX; }

    public int y() { return mY; }

    /**
     * From 0 to 194, e.g. 32 for the cell (2,2).
     */
    public int rowMajorIndex() {
        return mY * 15 + mX;
    }

    /**
     * Returns the cell next to this one in direction d; a diagonal moves on both axes, STOP and NONE
     * stay here. As in SubCell.neighbor, landing on one of the two placed portals gives the other
     * one; a null portal, or one with a single cell placed, makes no jump.
     */
    public Cell neighbor(Direction d, Portal portal) {
        int x = mX, y = mY;
        switch (d) {
            case N: y--; break;
            case E: x++; break;
            case S: y++; break;
            case W: x--; break;
            case NE: x++; y--; break;
            case SE: x++; y++; break;
            case SW: x--; y++; break;
            case NW: x--; y--; break;
            default: break;
        }
        // The constructor wraps, so W from (0,5) gives (14,5).
        Cell res = new Cell(x, y);
        if (portal != null && portal.isActive()) {
            // Only the landing cell is compared: a step onto portal 1 returns portal 2 and a step
            // onto portal 2 returns portal 1.
            if (res.equals(portal.getPortal1())) { res = portal.getPortal2(); }
            else if (res.equals(portal.getPortal2())) { res = portal.getPortal1(); }
        }
        return res;
    }

    /**
     * Manhattan distance, without wrapping: the arenas are walled, so nothing walks across an
     * edge. 0 for the same cell.
     */
    public int distanceTo(Cell that) {
        // (1,1) to (4,3) gives 3 + 2 = 5; (0,0) to (14,0) gives 14, not 1.
        return Math.abs(mX - that.mX) + Math.abs(mY - that.mY);
    }

    @Override
    public int hashCode() {
        // Distinct for each of the 195 cells and equal for equal cells, as equals compares the
        // same two fields.
        return rowMajorIndex();
    }

    @Override
    public boolean equals(Object obj) {
        // Also false for null.
        if (!(obj instanceof Cell))
            return false;
        Cell other = (Cell) obj;
        return mX == other.mX && mY == other.mY;
    }

    @Override
    public String toString() {
        return "(" + mX + "," + mY + ")";
    }
}
