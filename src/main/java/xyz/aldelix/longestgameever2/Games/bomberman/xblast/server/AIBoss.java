/*
 * Decides, on each call, a direction and an action for every computer-controlled player other than
 * PLAYER_1 that is neither absent nor dead. A player flees when its cell is in a current or
 * predicted blast. Otherwise it walks a random number of steps toward the first player in the list
 * and then drops a bomb. If no path exists, it first waits a number of ticks before dropping. The
 * three maps and the two blast-size fields carry this plan from one call to the next, so
 * computeAIMoves is meant to be called once per game tick, in order. The static helpers predict
 * bomb reach and test whether a cell is free of blasts.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.SubCell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerAction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.home.Pair;

/*
 * mMovesLeft is a Map <PlayerID, Integer> containing for each Player containing in value
 * how many move he has :
 * -1 is fleeing
 * -2 is waiting to drop bomb
 * -3 is just dropped bomb.
 */
public class AIBoss {
    /**
     * The sentinels are negative so they never clash with a real step count, which is drawn from
     * MOVE_MIN to MOVE_MAX and counted down to zero.
     */
    private static final int MOVE_FLEEING = -1;
    private static final int MOVE_WAIT_DROP = -2;
    private static final int MOVE_BOMB_DROPPED = -3;

    private static final int MOVE_MIN = 6;
    private static final int MOVE_MAX = 10;

    /**
     * When path finding returns STOP, the player waits this many central ticks per remaining move;
     * for example, 3 moves left gives 12 ticks of waiting.
     */
    private static final int WAITING_TICKS_PER_MOVE_LEFT = 4;

    /**
     * Previous tick's blast-set sizes. Change is detected by size alone, so a blast set that
     * changes while keeping the same count is not seen as a change.
     */
    private int mSizeBlasts = 0;
    private int mSizeFutureBlasts = 0;

    private final Map<PlayerID, Integer> mMovesLeft;
    private final Map<PlayerID, Integer> mWaitLeft;
    private final Map<PlayerID, SubCell> mLastSubCell;


    /**
     * Every AI player starts as fleeing, so its first normal move draws a fresh random walk
     * length.
     */
    public AIBoss() {
        mMovesLeft = new HashMap<>();
        mMovesLeft.put(PlayerID.PLAYER_2, MOVE_FLEEING);
        mMovesLeft.put(PlayerID.PLAYER_3, MOVE_FLEEING);
        mMovesLeft.put(PlayerID.PLAYER_4, MOVE_FLEEING);
        mWaitLeft = new HashMap<>();
        mWaitLeft.put(PlayerID.PLAYER_2, MOVE_FLEEING);
        mWaitLeft.put(PlayerID.PLAYER_3, MOVE_FLEEING);
        mWaitLeft.put(PlayerID.PLAYER_4, MOVE_FLEEING);
        mLastSubCell = new HashMap<>();
        mLastSubCell.put(PlayerID.PLAYER_2, new SubCell(0, 0));
        mLastSubCell.put(PlayerID.PLAYER_3, new SubCell(0, 0));
        mLastSubCell.put(PlayerID.PLAYER_4, new SubCell(0, 0));
    }

    public Map<PlayerID, Pair<Direction, PlayerAction>> computeAIMoves(GameState gameState) {
        Board board = gameState.board();

        Set<Cell> currentBlasts = gameState.getSoonBlastedCells();
        // Copied so that adding the predicted cells does not alter the set returned by the game
        // state.
        Set<Cell> blasts = new HashSet<>(currentBlasts);
        Set<Cell> bombedCells = gameState.bombedCells();
        // Cells where a bomb will explode
        blasts.addAll(futureBlastedCells(gameState.bombedCellsType().values(), board));
        // Detect explosions :
        boolean blastsChanged, futureBlastsChanged;

        // Cached sizes let a fleeing player that is idle at a cell centre stay put until some
        // blast appears or ends.
        int newSizeBlasts = currentBlasts.size();
        blastsChanged = !(mSizeBlasts == newSizeBlasts);
        mSizeBlasts = newSizeBlasts;

        int newSizeFutureBlasts = blasts.size();
        futureBlastsChanged = !(mSizeFutureBlasts == newSizeFutureBlasts);
        mSizeFutureBlasts = newSizeFutureBlasts;

        // Retrieve portal
        Portal portal = gameState.portal();

        Map<PlayerID, Pair<Direction, PlayerAction>> moves = new HashMap<>();

        for (Player player: gameState.players()) {
            Player.LifeState.State state = player.lifeState().state();
            if (player.id() == PlayerID.PLAYER_1 || state == Player.LifeState.State.ABSENT || state == Player.LifeState.State.DEAD)
                continue;

            // Player info
            SubCell pos = player.position();
            Cell cellPos = pos.containingCell();
            PlayerID id = player.id();
            int movesLeft = mMovesLeft.get(id);

            // Plans are made only at cell centres. Between centres a player keeps its course
            // unless it failed to move.
            if (pos.isCentral()) {
                PlayerAction action = PlayerAction.NONE;

                // A player that already finished fleeing and sat centred last tick issues no
                // command while the blasts stay unchanged.
                if (movesLeft == MOVE_FLEEING && mLastSubCell.get(id).isCentral() && !blastsChanged &&
                        !futureBlastsChanged) {
                    continue;
                }

                Direction dir;
                // The player is inside a live blast, so it paths out while avoiding only bombed
                // cells.
                if (currentBlasts.contains(cellPos)) { // Flee imediat!
                    mMovesLeft.put(id, MOVE_FLEEING);

                    dir = PathFinding.dijkstraAvoidBlast(bombedCells, currentBlasts, board, cellPos, portal);

                } else if (blasts.contains(cellPos)) {
                    mMovesLeft.put(id, MOVE_FLEEING);

                    // For a predicted blast, live blast cells are also treated as obstacles,
                    // because stepping into them is worse than waiting.
                    Set<Cell> cellsToAvoid = new HashSet<>(bombedCells);
                    cellsToAvoid.addAll(currentBlasts);

                    dir = PathFinding.dijkstraAvoidBlast(cellsToAvoid, blasts, board, cellPos, portal);

                } else {
                    if (movesLeft == MOVE_WAIT_DROP) {
                        int waitLeft = mWaitLeft.get(id);

                        // Counts down one central tick per call, then drops the bomb on the call
                        // after it reaches zero.
                        if (waitLeft > 0) {
                            dir = Direction.STOP;
                            mWaitLeft.put(id, waitLeft - 1);

                        } else {
                            action = PlayerAction.DROP_BOMB;
                            mMovesLeft.put(id, MOVE_BOMB_DROPPED);
                            dir = Direction.STOP;

                        }

                    } else { // Normal moving
                        // A new walk length is drawn after fleeing or right after a drop. For
                        // example, drawing 7 stores 6 now and reaches 0 seven centres later.
                        if (movesLeft == MOVE_FLEEING || movesLeft == MOVE_BOMB_DROPPED) {
                            movesLeft = UtilityFunctions.randomInInterval(MOVE_MIN, MOVE_MAX);
                        }

                        mMovesLeft.put(id, movesLeft - 1);
                        // The check uses the value before the decrement, so the bomb drops at the
                        // centre where the counter read 0. That overwrites the -1 just stored.
                        if (movesLeft == 0) {
                            action = PlayerAction.DROP_BOMB;
                            mMovesLeft.put(id, MOVE_BOMB_DROPPED);
                            dir = Direction.STOP;

                        } else {

                            // movesLeft is passed as the step budget. STOP means no usable route,
                            // which switches the player to waiting before it drops.
                            dir = PathFinding.AStarGoClosest(blasts, bombedCells, board, cellPos,
                                    gameState.players().get(0).position().containingCell(), movesLeft,
                                    portal);
                            // The boss has no more choice than to wait
                            if (dir == Direction.STOP) {
                                mWaitLeft.put(id, movesLeft * WAITING_TICKS_PER_MOVE_LEFT);
                                mMovesLeft.put(id, MOVE_WAIT_DROP);
                            }
                        }
                    }
                }
                moves.put(id, new Pair<>(dir, action));

            } else {
                // An off-centre player whose position did not change since the last tick is stuck,
                // so it reverses its current direction.
                if (mLastSubCell.get(id).equals(pos))
                    moves.put(id, new Pair<>(player.direction().opposite(), PlayerAction.NONE));
            }

            mLastSubCell.put(id, pos);
        }

        return moves;
    }

    /**
     * Union of the cells of all blast sequences, each resolved through GameState.blastedCells.
     */
    public static Set<Cell> blastedCells(List<List<Sq<Cell>>> blastsSeq) {
        Set<Cell> resultSet = new HashSet<>();
        for (List<Sq<Cell>> blast : blastsSeq)
            resultSet.addAll(GameState.blastedCells(blast));
        return resultSet;
    }

    /**
     * The bomb's own cell is always included. Arms are only spread when that cell's block is free.
     * Each arm covers range minus 1 cells beyond the bomb and includes the first non-free cell it
     * meets, then stops. For example, range 3 with no walls adds 2 cells per direction.
     */
    public static Set<Cell> futureBlastedCells(Collection<Bomb> bombs, Board pBlocks) {
        Set<Cell> resultSet = new HashSet<>();
        Direction[] directions = Direction.values();

        for (Bomb bomb : bombs) {
            Cell bombPos = bomb.position();
            resultSet.add(bombPos);
            if (!pBlocks.blockAt(bombPos).isFree())
                continue;

            int bombRange = bomb.range();
            // Only the first four directions are spread along
            for (int i = 0; i < 4; i++) {
                Cell cPos = bombPos;
                for (int j = 1; j < bombRange; j++) {
                    // Steps through the bomb's portal, so an arm can continue on the far side of a
                    // portal.
                    cPos = cPos.neighbor(directions[i], bomb.getPortal());
                    resultSet.add(cPos);

                    if (!pBlocks.blockAt(cPos).isFree())
                        break;
                }
            }
        }

        return resultSet;
    }

    /**
     * Also rejects cells holding bombs, since a player cannot stand on them.
     */
    public static boolean isCellFreeBlast(Cell pos, Set<Cell> blasts, Set<Cell> bombs,
                                          Board board) {
        return isCellFreeBlast(pos, blasts, board) && !bombs.contains(pos);
    }

    public static boolean isCellFreeBlast(Cell pos, Set<Cell> blasts, Board board) {
        // A cell can host a player when its block is free or a bonus.
        return board.blockAt(pos).canHostPlayer() && !blasts.contains(pos);
    }

}
