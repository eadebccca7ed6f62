/*
 * Holds the boss's start cell for each boss level, one constant per level, read by the
 * BossElements constructor.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;

public final class BossPositions {
    private BossPositions() {}

    // Reaper maps
    public static final Cell BOSS_POS_REAPER_1 = new Cell(13, 6);
    /**
     * Every reaper and dragon level places the boss at the same cell, (13, 6), each held in its
     * own Cell object.
     */
    public static final Cell BOSS_POS_REAPER_2 = new Cell(13, 6);
    public static final Cell BOSS_POS_REAPER_3 = new Cell(13, 6);
    public static final Cell BOSS_POS_REAPER_4 = new Cell(13, 6);

    // Dragon maps
    public static final Cell BOSS_POS_DRAGON_1 = new Cell(13, 6);
    public static final Cell BOSS_POS_DRAGON_2 = new Cell(13, 6);
    public static final Cell BOSS_POS_DRAGON_3 = new Cell(13, 6);
    public static final Cell BOSS_POS_DRAGON_4 = new Cell(13, 6);
    public static final Cell BOSS_POS_DRAGON_5 = new Cell(13, 6);
    public static final Cell BOSS_POS_DRAGON_6 = new Cell(13, 6);

}
