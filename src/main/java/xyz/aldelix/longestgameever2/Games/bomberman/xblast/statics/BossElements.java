/*
 * Bundles the starting setup of one boss level: board, protection list, boss cell and player cell,
 * chosen once by level name in the constructor and only read back through getters. Each value is a
 * reference to a static constant in Boards, Protections, BossPositions or Players, so every
 * instance built for the same level shares those objects rather than copies. makePlayerList builds
 * the matching four-slot player list with the given player first and absent placeholders after.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

import java.util.Arrays;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Board;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Player;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Protection;

public final class BossElements {
    private final Board mBoard;
    private final List<Protection> mProtections;
    private final Cell mBossPosition;
    private final Cell mPlayerPosition;

    /**
     * The name must include its surrounding double-quote characters, as in the Java literal
     * "\"dragon 3\""; plain dragon 3 without quotes matches no case and throws. Matching is exact
     * and case-sensitive, as with any String switch.
     */
    public BossElements(String boss) {
        switch (boss) {
            // Reaper levels 1 to 4 and dragon levels 1 to 6 each map to the same-numbered constant
            // in all four holder classes; the fields are final, so each case must set all four
            // before break.
            case "\"reaper 1\"":
                mBoard = Boards.BOARD_REAPER_1;
                mProtections = Protections.PROTECTIONS_REAPER_1;
                mBossPosition = BossPositions.BOSS_POS_REAPER_1;
                mPlayerPosition = Players.PLAYER_REAPER_1;
                break;
            case "\"reaper 2\"":
                mBoard = Boards.BOARD_REAPER_2;
                mProtections = Protections.PROTECTIONS_REAPER_2;
                mBossPosition = BossPositions.BOSS_POS_REAPER_2;
                mPlayerPosition = Players.PLAYER_REAPER_2;
                break;
            case "\"reaper 3\"":
                mBoard = Boards.BOARD_REAPER_3;
                mProtections = Protections.PROTECTIONS_REAPER_3;
                mBossPosition = BossPositions.BOSS_POS_REAPER_3;
                mPlayerPosition = Players.PLAYER_REAPER_3;
                break;
            case "\"reaper 4\"":
                mBoard = Boards.BOARD_REAPER_4;
                mProtections = Protections.PROTECTIONS_REAPER_4;
                mBossPosition = BossPositions.BOSS_POS_REAPER_4;
                mPlayerPosition = Players.PLAYER_REAPER_4;
                break;
            case "\"dragon 1\"":
                mBoard = Boards.BOARD_DRAGON_1;
                mProtections = Protections.PROTECTIONS_DRAGON_1;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_1;
                mPlayerPosition = Players.PLAYER_DRAGON_1;
                break;
            case "\"dragon 2\"":
                mBoard = Boards.BOARD_DRAGON_2;
                mProtections = Protections.PROTECTIONS_DRAGON_2;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_2;
                mPlayerPosition = Players.PLAYER_DRAGON_2;
                break;
            case "\"dragon 3\"":
                mBoard = Boards.BOARD_DRAGON_3;
                mProtections = Protections.PROTECTIONS_DRAGON_3;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_3;
                mPlayerPosition = Players.PLAYER_DRAGON_3;
                break;
            case "\"dragon 4\"":
                mBoard = Boards.BOARD_DRAGON_4;
                mProtections = Protections.PROTECTIONS_DRAGON_4;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_4;
                mPlayerPosition = Players.PLAYER_DRAGON_4;
                break;
            case "\"dragon 5\"":
                mBoard = Boards.BOARD_DRAGON_5;
                mProtections = Protections.PROTECTIONS_DRAGON_5;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_5;
                mPlayerPosition = Players.PLAYER_DRAGON_5;
                break;
            case "\"dragon 6\"":
                mBoard = Boards.BOARD_DRAGON_6;
                mProtections = Protections.PROTECTIONS_DRAGON_6;
                mBossPosition = BossPositions.BOSS_POS_DRAGON_6;
                mPlayerPosition = Players.PLAYER_DRAGON_6;
                break;
            // The message wraps the received name in another pair of quotes, so an input that is
            // already quoted appears doubly quoted.
            default:
                throw new IllegalArgumentException("Boss "+ "\"" + boss + "\" does not exist");
        }
    }

    /**
     * Arrays.asList gives a fixed-size list: set replaces elements, but add or remove throws
     * UnsupportedOperationException. Slots 2 to 4 hold the shared ABSENT_* instances.
     */
    public static final List<Player> makePlayerList(Player p) {
        return Arrays.asList(p, Players.ABSENT_2, Players.ABSENT_3, Players.ABSENT_4);
    }

    public Board getBoard() {
        return mBoard;
    }

    /**
     * Returns the shared Protections list itself, so a change made through it shows up in every
     * instance for this level.
     */
    public List<Protection> getProtections() {
        return mProtections;
    }

    public Cell getBossPosition() {
        return mBossPosition;
    }

    public Cell getPlayerPosition() {
        return mPlayerPosition;
    }
}
