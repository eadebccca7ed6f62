/*
 * Describes one protection as an immutable value: its cell, the Condition it carries, a maximum
 * and a current count of down ticks, and an activated flag. The constructor stores every value
 * unchecked; updateProtection returns a copy with new down ticks and flag, keeping cell, maximum
 * and condition.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;

public final class Protection {

    public enum Condition {
        PUSHED_BY_PLAYER,
        PUSHED_BY_BOMB,
        DESTROYED
    }

    private final int mMaxDownTicks, mIsDownTicks;
    private final Condition mCondition;
    private final boolean mEnabled;
    private final Cell mPosition;

    public Protection(int maxDown, int isDown, Condition conditionProtectionToRaise, boolean activated,
                      Cell position){
        mMaxDownTicks = maxDown;
        mIsDownTicks = isDown;
        mCondition = conditionProtectionToRaise;
        mEnabled = activated;
        mPosition = position;
    }

    public Protection updateProtection(int isDown, boolean activated){
        return new Protection(mMaxDownTicks, isDown, mCondition, activated, mPosition);
    }

    public int getMaxDownTicks() {
        return mMaxDownTicks;
    }

    public int getDownTicks() {
        return mIsDownTicks;
    }

    public Condition getCondition() {
        return mCondition;
    }

    public boolean isActivated(){
        return mEnabled;
    }

    public Cell getPosition() {
        return mPosition;
    }
}
