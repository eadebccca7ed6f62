/*
 * Supplies player defaults: starting stats, the player's start cell on each boss level (read by
 * BossElements), corner start cells, prebuilt Player objects and four-slot player lists. Unused
 * slots hold ABSENT_* placeholders, the same shape BossElements.makePlayerList produces. The same
 * Player instances are shared by several lists and by every caller.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

import java.util.Arrays;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Player;

public final class Players {
    private Players () {}

    /**
     * Stats passed to every prebuilt player below that is not absent.
     */
    public static final int DEFAULT_LIVES = 5;
    public static final int DEFAULT_MAX_BOMBS = 1;
    public static final int DEFAULT_BOMB_RANGE = 2;

    // Reaper maps
    public static final Cell PLAYER_REAPER_1 = new Cell(1, 1);
    public static final Cell PLAYER_REAPER_2 = new Cell(1, 1);
    public static final Cell PLAYER_REAPER_3 = new Cell(1, 6);
    public static final Cell PLAYER_REAPER_4 = new Cell(1, 6);

    // Dragon maps
    public static final Cell PLAYER_DRAGON_1 = new Cell(1, 6);
    public static final Cell PLAYER_DRAGON_2 = new Cell(1, 6);
    public static final Cell PLAYER_DRAGON_3 = new Cell(1, 5);
    public static final Cell PLAYER_DRAGON_4 = new Cell(1, 6);
    public static final Cell PLAYER_DRAGON_5 = new Cell(1, 6);
    public static final Cell PLAYER_DRAGON_6 = new Cell(1, 6);

    // Default Positions
    public static final Cell TOP_LEFT = new Cell(1, 1);
    public static final Cell TOP_RIGHT = new Cell(13, 1);
    public static final Cell BOTTOM_LEFT = new Cell(1, 11);
    public static final Cell BOTTOM_RIGHT = new Cell(13, 11);

    /**
     * Built from an ID alone; they fill the slots of players not taking part.
     */
    public static final Player ABSENT_2 = new Player(PlayerID.PLAYER_2);
    public static final Player ABSENT_3 = new Player(PlayerID.PLAYER_3);
    public static final Player ABSENT_4 = new Player(PlayerID.PLAYER_4);

    /**
     * These constructors read the corner Cells declared above; static fields initialise in textual
     * order, so those declarations must stay before these.
     */
    private static final Player PLAYER_1 = new Player(PlayerID.PLAYER_1, DEFAULT_LIVES, TOP_LEFT, DEFAULT_MAX_BOMBS, DEFAULT_BOMB_RANGE);
    public static final Player PLAYER_2_TR = new Player(PlayerID.PLAYER_2, DEFAULT_LIVES, TOP_RIGHT, DEFAULT_MAX_BOMBS, DEFAULT_BOMB_RANGE);
    public static final Player PLAYER_2_BR = new Player(PlayerID.PLAYER_2, DEFAULT_LIVES, TOP_RIGHT, DEFAULT_MAX_BOMBS, DEFAULT_BOMB_RANGE);
    public static final Player PLAYER_3_BR = new Player(PlayerID.PLAYER_3, DEFAULT_LIVES, BOTTOM_RIGHT, DEFAULT_MAX_BOMBS, DEFAULT_BOMB_RANGE);
    private static final Player PLAYER_4_BL = new Player(PlayerID.PLAYER_4, DEFAULT_LIVES, BOTTOM_LEFT, DEFAULT_MAX_BOMBS, DEFAULT_BOMB_RANGE);

    // List of players configurations

    public static final List<Player> DEFAULT_PLAYERS_2 = Arrays.asList(
            PLAYER_1,
            PLAYER_2_BR,
            ABSENT_3,
            ABSENT_4);

    /**
     * Slots are indexed by position, and PLAYER_1 is first in every list; PLAYER_1, PLAYER_2_BR
     * and PLAYER_3_BR each appear in more than one list as the same object.
     */
    public static final List<Player> DEFAULT_PLAYERS_3 = Arrays.asList(
            PLAYER_1,
            PLAYER_2_TR,
            PLAYER_3_BR,
            PLAYER_4_BL);

    public static final List<Player> DEFAULT_PLAYERS_4 = Arrays.asList(
            PLAYER_1,
            PLAYER_2_BR,
            PLAYER_3_BR,
            PLAYER_4_BL);
}
