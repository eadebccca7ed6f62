/*
 * Pairs a board painter with the game state a match starts from. Three prebuilt levels for two,
 * three and four players share one painter whose palette maps each block kind to a BlockImage, and
 * every level built from a name uses that same painter. The named constructor first converts the
 * game length from seconds to ticks, then picks from the level name whether Reaper, Dragon or a
 * direct GameState builds the starting state; unknown names throw IllegalArgumentException.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.ArgumentChecker;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.BlockImage;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.BoardPainter;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Boards;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossElements;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Players;

/**
 * Represents a level, associating a painter with an initial state.
 */
public final class Level {

    // Painter shared between all the levels
    public static final BoardPainter  DEFAULT_PAINTER = new BoardPainter(defaultPalette(),
            BlockImage.IRON_FLOOR_S);

    // Game state
    private static final GameState DEFAULT_4_PLAYERS =
            new GameState(Boards.STEP2_SAMPLE, Players.DEFAULT_PLAYERS_4, null, 0x3, 20, 0);
    /**
     * Like the AI levels below, these call the six-argument GameState constructor, whose last
     * three arguments the AI cases fill with mode, msPerTick and the tick count.
     */
    private static final GameState DEFAULT_3_PLAYERS =
            new GameState(Boards.STEP2_SAMPLE, Players.DEFAULT_PLAYERS_3, null, 0x3, 20, 0);
    private static final GameState DEFAULT_2_PLAYERS =
            new GameState(Boards.STEP2_SAMPLE, Players.DEFAULT_PLAYERS_2, null,  0x3, 20, 0);

    /**
     * DEFAULT_PAINTER and the default states are declared above these levels, and static fields
     * initialise in textual order, so they are already set when the levels are built.
     */
    public static final Level DEFAULT_LEVEL_4 = new Level(DEFAULT_PAINTER, DEFAULT_4_PLAYERS);
    public static final Level DEFAULT_LEVEL_3 = new Level(DEFAULT_PAINTER, DEFAULT_3_PLAYERS);
    public static final Level DEFAULT_LEVEL_2 = new Level(DEFAULT_PAINTER, DEFAULT_2_PLAYERS);

    private final BoardPainter mBoardPainter;
    private final GameState    mInitialState;

    /**
     * Creates a level painted by the given painter and starting at the given initial state.
     * @param painter
     *          the painter used by the level
     * @param initialState
     *          the initial state of the game.
     */
    public Level(BoardPainter painter, GameState initialState) {
        mBoardPainter = ArgumentChecker.requireNonNull(painter);
        mInitialState = ArgumentChecker.requireNonNull(initialState);
    }

    /**
     * Returns the level's painter.
     * @return
     *          level's painter.
     */
    public BoardPainter painter() {
        return mBoardPainter;
    }

    /**
     * Returns the level's initial state.
     * @return
     *          level's initial state.
     */
    public GameState initialState() {
        return mInitialState;
    }

    /**
     * Returns a map which associates correctly each kind of block with its image.
     * The image returned is the first possible one in the order of the values.
     * @return  a map which associates correctly each kind of block with its image.
     */

    private static Map<Block, BlockImage> defaultPalette() {
        Map<Block, BlockImage> palette = new HashMap<>();

        // Blocks that no BlockImage is associated with get no palette entry.
        for (final BlockImage img : BlockImage.values()) {
            if (!palette.containsKey(img.associatedBlock())) {
                palette.put(img.associatedBlock(), img);
            }
        }
        return palette;
    }

    /**
     * Creates the level of the given name, with the game length given in seconds.
     */
    public Level(String levelName, int nbLives, int gameLength, int mode, int AINbLives, int msPerTick) {
        mBoardPainter = DEFAULT_PAINTER;
        // game length converted into ticks
        gameLength = gameLength * 1000/msPerTick;
        // gameLength now counts ticks: multiplying by 1000 before dividing keeps integer division
        // from truncating early, so 90 seconds at 50 ms per tick gives 90000 / 50 = 1800 ticks,
        // and a zero msPerTick throws ArithmeticException. The switch matches the name including
        // its surrounding double quotes, so the caller must pass a string such as "\"dragon 2\""
        // rather than the bare name.
        switch (levelName) {
            // Reaper 1 and 3 share the shorter startGame call; the other reaper levels differ only
            // in the two extra integers passed.
            case "\"reaper 1\"":
            case "\"reaper 3\"":
                mInitialState = Reaper.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength);
                break;
            case "\"reaper 2\"":
                mInitialState = Reaper.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength, 25, 14);
                break;
            case "\"reaper 4\"":
                mInitialState = Reaper.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength, 25, 15);
                break;
            // Dragon 1 to 3 share the shorter startGame call, while dragon 4 to 6 also pass the
            // boss attacks, an integer and a flag; dragon 6 is the only one with two attacks and a
            // nonzero integer.
            case "\"dragon 1\"":
            case "\"dragon 2\"":
            case "\"dragon 3\"":
                mInitialState = Dragon.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength);
            break;
            case "\"dragon 4\"":
                mInitialState = Dragon.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength,
                        new Boss.Attack[]{Boss.Attack.ATK3}, 0, true);
            break;
            case "\"dragon 5\"":
                mInitialState = Dragon.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength,
                        new Boss.Attack[]{Boss.Attack.ATK2}, 0, true);
                break;
            case "\"dragon 6\"":
                mInitialState = Dragon.startGame(mode, nbLives, new BossElements(levelName), msPerTick, gameLength,
                        new Boss.Attack[]{Boss.Attack.ATK2, Boss.Attack.ATK3}, 50, false);
                break;
            // The AI levels fill all four player slots: player 1 gets nbLives, every other present
            // player gets AINbLives, starting from the corners in the order top left, top right,
            // bottom left, bottom right, and unused slots hold the ABSENT players.
            case "\"AI 2\"":
                mInitialState = new GameState(Boards.STEP2_SAMPLE, Arrays.asList(
                        new Player(PlayerID.PLAYER_1,nbLives, Players.TOP_LEFT, 1, 2),
                        new Player(PlayerID.PLAYER_2, AINbLives, Players.TOP_RIGHT, 1, 2),
                        Players.ABSENT_3,
                        Players.ABSENT_4),
                        null,
                        mode, msPerTick, gameLength);
                break;
            case "\"AI 3\"":
                mInitialState = new GameState(Boards.STEP2_SAMPLE, Arrays.asList(
                        new Player(PlayerID.PLAYER_1,nbLives, Players.TOP_LEFT, 1, 2),
                        new Player(PlayerID.PLAYER_2, AINbLives, Players.TOP_RIGHT, 1, 2),
                        new Player(PlayerID.PLAYER_3, AINbLives, Players.BOTTOM_LEFT, 1, 2),
                        Players.ABSENT_4),
                        null,
                        mode, msPerTick, gameLength);
                break;
            case "\"AI 4\"":
                mInitialState = new GameState(Boards.STEP2_SAMPLE, Arrays.asList(
                        new Player(PlayerID.PLAYER_1,nbLives, Players.TOP_LEFT, 1, 2),
                        new Player(PlayerID.PLAYER_2, AINbLives, Players.TOP_RIGHT, 1, 2),
                        new Player(PlayerID.PLAYER_3, AINbLives, Players.BOTTOM_LEFT, 1, 2),
                        new Player(PlayerID.PLAYER_4, AINbLives, Players.BOTTOM_RIGHT, 1, 2)),
                        null,
                        mode, msPerTick, gameLength);
                break;
            // The message wraps the name in another pair of quotes, so a name that already
            // contains quotes appears doubly quoted.
            default:
                throw new IllegalArgumentException("The level \"" + levelName +
                        "\" does not exist");
        }
    }
}
