package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Portal;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Math2;

/**
 * A subcell of the arena. The coordinates of a subcell are integer-based, starting at the subcell (0,0).
 * Each cell is divided into 16 x 16 subcells.
 */
public final class SubCell {

    private final static int X_CELL_DIV = 16;
    private final static int Y_CELL_DIV = 16;
    /**
     * 240 and 208 are 15 and 13 cells of 16 subcells each.
     */
    private final static int SUBCELL_COLUMNS = 240;
    private final static int SUBCELL_ROWS = 208;


    /**
     * Constructor
     * Sets the given coordinates, wrapped around the arena
     * @param x The x of this subcell
     * @param y The y of this subcell
     */
    public SubCell(int x , int y){
        // Coordinates are kept in 0..239 and 0..207 by wrapping, so stepping off one edge
        // re-enters at the opposite one.
        this.mX = Math2.floorMod(x , SUBCELL_COLUMNS);
        this.mY = Math2.floorMod(y , SUBCELL_ROWS);
    }

    /**
     * Return the x of this subcell
     * @return the x of this subcell
     */
    public int x(){ return this.mX; }

    /**
     * Return the y of this subcell
     * @return the y of this subcell
     */
    public int y(){ return mY; }

    /**
     * Represents x and y.
     */
    private final int mX, mY;

    /**
     * Return the central subcell of the given cell.
     * @param cell The cell to translate
     * @return  The central subcell of the given cell
     */
    public static SubCell centralSubCellOf(Cell cell){
        // Adding 8 picks the middle of the 16 subcells, e.g. cell (1,2) gives subcell (24,40).
        return new SubCell(cell.x() * 16 + 8 , cell.y() * 16 + 8);
    }

    /**
     * Returns the distance from this subcell to the centre of the cell containing this subcell
     * @return The distance from this subcell to the centre of the cell containing this subcell,
     * measured as Manhattan distance using subcell units
     */
    public int distanceToCentral(){
        SubCell central = centralSubCellOf(this.containingCell());
        // Manhattan distance ranges from 0 at the centre up to 16 at a cell's top-left subcell.
        return Math.abs(this.mX - central.mX) + Math.abs(this.mY - central.mY);
    }

    /**
     * Returns the subcell neighboring this subcell in the direction d.
     * If the neighbor is the central subcell of a portal cell, the central subcell of the other portal cell is returned.
     * @param d Where to go
     * @param portal The portals of the arena
     * @return The neightboar
     */
    public SubCell neighbor(Direction d , Portal portal){
        int neightboarX = this.mX;
        int neightboarY = this.mY;
        switch(d){
            case N: {neightboarY --; break;}
            case S: {neightboarY ++; break;}
            case E: {neightboarX ++; break;}
            case W: {neightboarX --; break;}
        }
        SubCell res = new SubCell(neightboarX , neightboarY);
        // Portals apply only when both are set; reaching either central subcell jumps to the
        // other's central subcell, so the step lands on a centre directly.
        if(portal.getPortal1() != null && portal.getPortal2() != null) {
            SubCell p1 = SubCell.centralSubCellOf(portal.getPortal1());
            SubCell p2 = SubCell.centralSubCellOf(portal.getPortal2());
            if(res.equals(p1)){ res = p2; }
            else if(res.equals(p2)){ res = p1; }
        }
        return res;

    }
    /**
     * Returns true if this subcell is central, putting it differently, if it is the central subcell of its containing cell
     * @return true if this subcell is central, false otherwise
     */
    public boolean isCentral(){
        return this.distanceToCentral() == 0;
    }
    /**
     * Return the containing cell of this subcell
     * @return The containing cell of this subcell
     */
    public Cell containingCell(){
        // Plain division is enough because coordinates are never negative after wrapping.
        return new Cell(this.mX/X_CELL_DIV, this.mY/Y_CELL_DIV);
    }

    @Override
    public int hashCode() {
        // Row-major index from 0 to 49919, distinct for every subcell since x stays below 240.
        return this.mY * SUBCELL_COLUMNS + this.mX;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj.getClass() != getClass())
            return false;
        SubCell other = (SubCell) obj;
        return this.mX == other.mX && this.mY == other.mY;
    }

    @Override
    public String toString() {
        return "(" + this.mX + "," + this.mY + ")";
    }


}
