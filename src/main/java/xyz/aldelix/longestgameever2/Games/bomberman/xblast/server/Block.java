package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.NoSuchElementException;

public enum Block {
    /**
     * A traversable block without bonus.
     */
    FREE,
    /**
     * An indestructible wall.
     */
    INDESTRUCTIBLE_WALL,
    /**
     * A destructible wall.
     */
    DESTRUCTIBLE_WALL,
    /**
     * A crumbling wall.
     */
    CRUMBLING_WALL,
    /**
     * A traversable block with an associated bomb bonus.
     */
    BONUS_BOMB(Bonus.INC_BOMB),
    /**
     * A traversable block with an associated range bonus.
     */
    BONUS_RANGE(Bonus.INC_RANGE),
    /**
     * A traversable block with an associated nuclear bomb bonus.
     */
    BONUS_NUC(Bonus.INC_NUC);

    /**
     * This is null for blocks declared without a bonus.
     */
    private Bonus mMaybeAssociatedBonus;

    Block(Bonus pBonus) {
        mMaybeAssociatedBonus = pBonus;
    }

    Block() {
    }

    /**
     * Only FREE counts as free here. Bonus blocks are not free, though they can host a player.
     */
    public boolean isFree() {
        return this == FREE;
    }

    public boolean isBonus() {
        return this == BONUS_BOMB || this == BONUS_RANGE || this == BONUS_NUC;
    }

    public boolean canHostPlayer() {
        return isFree() || isBonus();
    }

    /**
     * All three wall kinds cast a shadow, while free and bonus blocks do not.
     */
    public boolean castsShadow() {
        return this == CRUMBLING_WALL || this == DESTRUCTIBLE_WALL ||
                this == INDESTRUCTIBLE_WALL;
    }

    /**
     * Throws for any block without a bonus, meaning everything except the BONUS_ constants.
     */
    public Bonus associatedBonus() {
        if (mMaybeAssociatedBonus == null)
            throw new NoSuchElementException("No bonus associated to this block : " + this);

        return mMaybeAssociatedBonus;
    }

}
