/*
 * Each board is built once at class load: rows turns the text into lists of Block, one list per
 * row, and a Board factory builds the board from them. STEP2_SAMPLE gives 6 rows of 7 to
 * ofQuadrantNWBlocksWalled; every other board gives 11 rows of 13 to ofInnerBlocksWalled, two
 * fewer than the 15 x 13 arena on each axis. In the 11 x 13 text a pillar 'X' sits only at an odd
 * index of an odd-numbered row, counting from 0, and the even-numbered rows have none.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

import java.util.ArrayList;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Block;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Board;

/**
 * The boards of the levels. Rows are written as text: '_' is FREE, 'X' INDESTRUCTIBLE_WALL and 'x'
 * DESTRUCTIBLE_WALL. Pillars stand on the cells with both coordinates even; every start cell of
 * Players and BossPositions, and every protection of Protections, is free, with room for the
 * player to flee from his first bomb. On the Dragon's boards the three columns in front of it have
 * no pillar, so its fire sweeps them and only the cells west of a pillar are sheltered.
 */
public final class Boards {
    private Boards() {}

    /**
     * The four corners host the players of the AI levels.
     */
    public static final Board STEP2_SAMPLE = Board.ofQuadrantNWBlocksWalled(rows(
            "___xx_x",
            "_X_X_Xx",
            "_xx_x_x",
            "xX_XxX_",
            "x_x_x__",
            "_XxX_X_"));

    // Reaper maps
    public static final Board BOARD_REAPER_1 = Board.ofInnerBlocksWalled(rows(
            "___x___x_____",
            "_X_XxX_X_X_X_",
            "x___x___x___x",
            "_XxX_X_XxX_X_",
            "_x___x___x___",
            "_X_X_X_XxX_X_",
            "__x______x___",
            "_X_XxX_X_XxX_",
            "x___x_____x_x",
            "_XxX_X_XxX_X_",
            "___x___x_____"));

    public static final Board BOARD_REAPER_2 = Board.ofInnerBlocksWalled(rows(
            "__x___x___x__",
            "_X_X_XxX_X_X_",
            "__x_x___x_x__",
            "_X_X_XxX_X_X_",
            "x_____x___x__",
            "_XxX_X_X_XxX_",
            "x___x___x____",
            "_X_XxX_X_X_X_",
            "__x___x___x__",
            "_X_X_XxX_X_X_",
            "x___x___x___x"));

    /**
     * Each row reads the same reversed and row i equals row 10 - i, so all four corners are laid
     * out alike.
     */
    public static final Board BOARD_REAPER_3 = Board.ofInnerBlocksWalled(rows(
            "__x___x___x__",
            "_XxX_X_X_XxX_",
            "x___x___x___x",
            "_X_XxX_XxX_X_",
            "__x___x___x__",
            "_X_X_X_X_X_X_",
            "__x___x___x__",
            "_X_XxX_XxX_X_",
            "x___x___x___x",
            "_XxX_X_X_XxX_",
            "__x___x___x__"));

    /**
     * Symmetric like BOARD_REAPER_3: every row is a palindrome and the rows mirror from top to
     * bottom.
     */
    public static final Board BOARD_REAPER_4 = Board.ofInnerBlocksWalled(rows(
            "_____x_x_____",
            "_X_XxX_XxX_X_",
            "__x___x___x__",
            "_X_X_X_X_X_X_",
            "____x___x____",
            "_X_XxX_XxX_X_",
            "____x___x____",
            "_X_X_X_X_X_X_",
            "__x___x___x__",
            "_X_XxX_XxX_X_",
            "_____x_x_____"));

    // Dragon maps
    public static final Board BOARD_DRAGON_1 = Board.ofInnerBlocksWalled(rows(
            "___x___x_____",
            "_X_X_XxX_X___",
            "__x___x______",
            "_XxX_X_X_X___",
            "____x___x____",
            "_X_X_X_X_X___",
            "____x___x____",
            "_XxX_X_X_X___",
            "__x___x______",
            "_X_X_XxX_X___",
            "___x___x_____"));

    /**
     * As on every Dragon board, the last three characters of each row are '_', the three
     * pillar-free columns of the class comment, and pillars stop at index 9; here row i also
     * equals row 10 - i.
     */
    public static final Board BOARD_DRAGON_2 = Board.ofInnerBlocksWalled(rows(
            "__x___x______",
            "_X_XxX_X_X___",
            "____x________",
            "_XxX_X_X_X___",
            "__x___x______",
            "_X_X_XxX_X___",
            "__x___x______",
            "_XxX_X_X_X___",
            "____x________",
            "_X_XxX_X_X___",
            "__x___x______"));

    public static final Board BOARD_DRAGON_3 = Board.ofInnerBlocksWalled(rows(
            "_x___x___x___",
            "_X_X_X_X_X___",
            "___x___x_____",
            "_X_XxX_XxX___",
            "_____x___x___",
            "_XxX_X_X_X___",
            "_____x___x___",
            "_X_XxX_XxX___",
            "___x___x_____",
            "_X_X_X_X_X___",
            "_x___x___x___"));

    /**
     * Its last row has a wall at index 9 where the first has one at index 7, so unlike the other
     * Dragon boards its rows do not mirror from top to bottom.
     */
    public static final Board BOARD_DRAGON_4 = Board.ofInnerBlocksWalled(rows(
            "___x___x_____",
            "_X_X_XxX_X___",
            "_x___x_______",
            "_X_X_X_XxX___",
            "___x___x_____",
            "_XxX_X_X_X___",
            "___x___x_____",
            "_X_X_X_XxX___",
            "_x___x_______",
            "_X_X_XxX_X___",
            "___x_____x___"));

    public static final Board BOARD_DRAGON_5 = Board.ofInnerBlocksWalled(rows(
            "__x___x______",
            "_X_X_X_X_X___",
            "____x___x____",
            "_XxX_X_XxX___",
            "__x___x______",
            "_X_X_X_X_X___",
            "__x___x______",
            "_XxX_X_XxX___",
            "____x___x____",
            "_X_X_X_X_X___",
            "__x___x______"));

    public static final Board BOARD_DRAGON_6 = Board.ofInnerBlocksWalled(rows(
            "___x_x_______",
            "_X_X_X_XxX___",
            "_x_____x_____",
            "_X_XxX_X_X___",
            "___x___x_____",
            "_X_X_XxX_X___",
            "___x___x_____",
            "_X_XxX_X_X___",
            "_x_____x_____",
            "_X_X_X_XxX___",
            "___x_x_______"));

    /**
     * Any character other than 'X' and 'x' becomes FREE, and row lengths are not checked here, so
     * the factory receives the rows exactly as written.
     */
    private static List<List<Block>> rows(String... rows) {
        List<List<Block>> blocks = new ArrayList<>(rows.length);
        for (String row : rows) {
            List<Block> line = new ArrayList<>(row.length());
            for (char c : row.toCharArray())
                line.add(c == 'X' ? Block.INDESTRUCTIBLE_WALL : c == 'x' ? Block.DESTRUCTIBLE_WALL : Block.FREE);
            blocks.add(line);
        }
        return blocks;
    }
}
