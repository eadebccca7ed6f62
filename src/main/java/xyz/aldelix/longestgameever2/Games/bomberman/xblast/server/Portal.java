/*
 * Keeps up to two portal cells as an immutable value, with a flag choosing which cell a new
 * placement replaces. putPortal returns a new Portal: when empty it fills the first cell, with one
 * placed it fills the second unless p repeats the first, a repeat of either placed cell changes
 * nothing, and otherwise a true flag replaces the second cell and a false one the first, then the
 * flag flips.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;

public final class Portal {

    private final Cell mC1,mC2;
    private final boolean mCount;

    public Portal(){
        mC1 = null;
        mC2 = null;
        mCount = false;
    }

    private Portal(Cell c1, Cell c2, boolean ct){
        mC1 = c1;
        mC2 = c2;
        mCount = ct;
    }

    public Portal putPortal(Cell p){
        Cell tmpC1 = mC1, tmpC2 = mC2;
        boolean tmpCount = mCount;
        if(mC1 != null){ //At least one portal is placed
            if(mC2== null){
                tmpC1 = mC1;
                tmpC2 = mC1.equals(p) ? null : p;
            }else if(mC1.equals(p) || this.mC2.equals(p)){
                tmpC1 = mC1;
                tmpC2 = mC2;
            }else if(mCount){
                tmpC1 = mC1;
                tmpC2 = p;
                tmpCount = !mCount;
            }else{
                tmpC1 = p;
                tmpC2 = mC2;
                tmpCount = !mCount;
            }
        }else{
            tmpC1 = p;
            tmpC2 = mC2;
        }
        return new Portal(tmpC1,tmpC2,tmpCount);
    }

    public Cell getLatestPortalDropped(){
        // With both cells placed, a true flag means the first cell was the one replaced last.
        if(mC2 == null){
            return mC1;
        }else{
            return mCount?mC1:mC2;
        }
    }

    public boolean isActive(){
        return (mC1!=null && mC2!=null);
    }

    public Cell getPortal1(){
        return mC1;
    }

    public Cell getPortal2(){
        return mC2;
    }

}
