/*
 * Drives the boss games' rules through the xblast server classes and the taquin MainGame, building
 * states by hand and stepping them with GameState.next. The helpers build a 15 by 13 arena walled
 * on its edge with one chosen inner cell, and wrap one player and an optional boss into a
 * GameState. tick steps a state a number of times with no moves or bombs. blast puts a player bomb
 * on a cell and steps until it goes off or the game is won. Each test then reads cells, blocks,
 * players and the boss's position from the result.
 */
package xyz.aldelix.longestgameever2.games;

import static org.junit.Assert.*;
import static xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.SubCell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.*;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.*;
import xyz.aldelix.longestgameever2.Games.taquin.MainGame;

/** The rules the boss games rest on, through the classes their activities use. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Shared empty set for the player-set arguments of next that a test leaves unused.
     */
    private static final Set<PlayerID> NOBODY = Collections.emptySet();

    @Test
    public void bombBlastRangeWallsAndLives() {
        // player 1 (range 3) on (3,3), a destructible wall east of him
        GameState state = game(board(c(4, 3), Block.DESTRUCTIBLE_WALL), new Player(PLAYER_1, 3, c(3, 3), 1, 3), null);
        // Passing PLAYER_1 in the second set on this first step drops his bomb on (3,3).
        state = state.next(new HashMap<>(), Set.of(PLAYER_1), NOBODY, NOBODY);
        assertTrue(state.bombedCells().contains(c(3, 3)));
        Set<Cell> blasted = new HashSet<>();
        // blastedCells is read after every tick and gathered, because a blast's cells show only on
        // the ticks it lasts; after 110 ticks no bomb is left.
        for (int i = 0; i < 110; i++) {
            state = tick(state, 1);
            blasted.addAll(state.blastedCells());
        }
        assertTrue(state.bombedCells().isEmpty());
        // With range 3 the blast covers the bomb cell and two more each way, so south it reaches
        // (3,5) but not (3,6). East it stops in the destructible wall at (4,3), so (5,3) is never
        // hit.
        assertTrue(blasted.containsAll(List.of(c(3, 4), c(3, 5), c(2, 3), c(4, 3))));
        assertFalse(blasted.contains(c(3, 6)));
        assertFalse(blasted.contains(c(5, 3)));
        assertEquals(Block.CRUMBLING_WALL, state.board().blockAt(c(4, 3)));
        // The hit wall first shows as CRUMBLING_WALL; 30 ticks later that cell no longer casts a
        // shadow.
        state = tick(state, 30);
        assertFalse(state.board().blockAt(c(4, 3)).castsShadow());
        // He stood on his own bomb's cell, so the blast took one of his 3 lives.
        assertEquals(2, state.players().get(0).lives());
    }

    @Test
    public void bonusTaken() {
        Player player = new Player(PLAYER_1, 3, c(1, 1), 1, 2);
        // applyTo is checked on its own first: INC_BOMB takes maxBombs from 1 to 2, and INC_NUC
        // gives one nuclear bomb.
        assertEquals(2, Bonus.INC_BOMB.applyTo(player).maxBombs());
        assertEquals(1, Bonus.INC_NUC.applyTo(player).nucBombs());
        GameState state = game(board(c(2, 1), Block.BONUS_RANGE), player, null);
        // The east order is given only in the first step. Within the 17 empty steps after it, the
        // player reaches (2,1), where the range bonus lifts his range from 2 to 3 and leaves the
        // cell FREE.
        state = tick(state.next(new HashMap<>(Map.of(PLAYER_1, Direction.E)), NOBODY, NOBODY, NOBODY), 17);
        assertEquals(3, state.players().get(0).bombRange());
        assertEquals(Block.FREE, state.board().blockAt(c(2, 1)));
    }

    @Test
    public void dragonAttacksAndProtections() {
        Player player = new Player(PLAYER_1, Sq.constant(new Player.LifeState(3, Player.LifeState.State.VULNERABLE)),
                Player.DirectedPosition.stopped(new Player.DirectedPosition(SubCell.centralSubCellOf(c(5, 5)), Direction.S)), 1, 2);
        // attack 1: a range-4 bomb of the dragon on the ring two cells around the player
        Bomb bomb = tick(dragon(player, Boss.Attack.ATK1, List.of()), 1).bombedCellsType().get(c(5, 3));
        assertEquals(BossID.BOSS, bomb.ownerId());
        assertEquals(4, bomb.range());
        // attack 2: fire running west from column 12 on every row; the player loses a life
        GameState state = tick(dragon(player, Boss.Attack.ATK2, List.of()), 2);
        // Two ticks give fire on column 12 in rows 1, 6 and 11; 40 ticks after that, the player at
        // (5,5) is down from 3 lives to 2.
        assertTrue(state.blastedCells().containsAll(List.of(c(12, 1), c(12, 6), c(12, 11))));
        assertEquals(2, tick(state, 40).players().get(0).lives());
        // a blast on the dragon: harmless while a protection stands, deadly once it is blasted too
        Cell guard = c(9, 6);
        GameState guarded = dragon(player, Boss.Attack.NOTHING, List.of(new Protection(350, 0, Protection.Condition.DESTROYED, true, guard)));
        // (13,5) is one cell north of the dragon on (13,6), inside the range-2 blast. The first
        // check leaves the protection on (9,6) standing. The second blasts (9,6) first and then
        // the dragon.
        assertFalse(blast(guarded, c(13, 5)).isGameWon());
        assertTrue(blast(blast(guarded, guard), c(13, 5)).isGameWon());
    }

    @Test
    public void reaperChasesThePlayer() {
        GameState state = tick(game(board(c(1, 1), Block.FREE), new Player(PLAYER_1, 3, c(1, 1), 1, 2),
                new Reaper(c(4, 1), List.of(), Boss.State.INVULNERABLE, 0, Sq.repeat(1, Boss.Attack.ATK1), Sq.constant(3), 30, 18)), 1);
        // The first tick already moves the reaper from (4,1) to (3,1), toward the player on (1,1).
        assertEquals(c(3, 1), state.getBoss().getPosition());
        assertEquals(c(3, 1), tick(state, 17).getBoss().getPosition());
        // It holds (3,1) through 17 more ticks and moves on the 18th, so with no protections a
        // step takes 18 ticks.
        assertEquals(c(2, 1), tick(state, 18).getBoss().getPosition());
        // Within 36 further ticks, two more 18-tick steps, it reaches the player; the state then
        // has the boss on (13,6) and the player DYING.
        state = tick(state, 36);
        assertEquals(c(13, 6), state.getBoss().getPosition());
        assertEquals(Player.LifeState.State.DYING, state.players().get(0).lifeState().state());

        // two of its three protections destroyed for good: each step waits 18 + 12 / 3 = 22 ticks
        List<Protection> protections = List.of(new Protection(0, 0, Protection.Condition.DESTROYED, false, c(13, 11)),
                new Protection(0, 0, Protection.Condition.DESTROYED, false, c(12, 11)),
                new Protection(0, 0, Protection.Condition.DESTROYED, true, c(11, 11)));
        state = tick(game(board(c(1, 1), Block.FREE), new Player(PLAYER_1, 3, c(1, 1), 1, 2),
                new Reaper(c(6, 1), protections, Boss.State.INVULNERABLE, 0, Sq.repeat(1, Boss.Attack.ATK1), Sq.constant(3), 30, 18)), 1);
        // From (6,1) the first tick moves it to (5,1). At 22 ticks a step it is still on (4,1) 43
        // ticks later and reaches (3,1) at 44, which is 2 × 22.
        assertEquals(c(4, 1), tick(state, 43).getBoss().getPosition());
        assertEquals(c(3, 1), tick(state, 44).getBoss().getPosition());
    }

    @Test
    public void aiLevelsWinAndLose() {
        GameState state = new Level("\"AI 2\"", 3, 1, 0, 1, 20).initialState();
        AIBoss ai = new AIBoss();
        SubCell start = state.players().get(1).position();
        for (int i = 0; i < 49; i++) {
            Map<PlayerID, Direction> moves = new HashMap<>();
            Set<PlayerID> bombs = new HashSet<>();
            // Each AI entry pairs a direction (left) with an action (right); a DROP_BOMB action
            // puts that player in the bomb set given to next. No entry may be for PLAYER_1, who
            // stays idle.
            ai.computeAIMoves(state).forEach((id, move) -> {
                assertNotEquals(PLAYER_1, id);
                moves.put(id, move.getLeft());
                if (move.getRight() == PlayerAction.DROP_BOMB) {
                    bombs.add(id);
                }
            });
            state = state.next(moves, bombs, NOBODY, NOBODY);
        }
        // After 49 steps the game is still running and player 2 has left its start cell; one more
        // empty tick makes it lost.
        assertFalse(state.isGameLost());
        assertNotEquals(start, state.players().get(1).position());
        assertTrue(tick(state, 1).isGameLost());

        // Win and loss are then checked on hand-built states: with player 2 at 0 lives the game is
        // won, and with player 1 at 0 lives as well it is lost.
        List<Player> players = new ArrayList<>(state.players());
        players.set(1, new Player(PLAYER_2, 0, c(13, 1), 1, 2));
        assertTrue(new GameState(state.board(), players, null, 0, 20, 0).isGameWon());
        players.set(0, new Player(PLAYER_1, 0, c(1, 1), 1, 2));
        assertTrue(new GameState(state.board(), players, null, 0, 20, 0).isGameLost());
    }

    @Test
    public void taquinWinCheck() {
        MainGame game = new MainGame(3, 3);
        int[][] board = game.getBoard();
        for (int i = 0; i < 9; i++) {
            // (i + 1) % 9 fills the rows as 1 2 3, 4 5 6, 7 8 0, with 0 in the bottom-right
            // corner. The test writes into the array getBoard returns and relies on isWon reading
            // that same array.
            board[i / 3][i % 3] = (i + 1) % 9;
        }
        assertTrue(game.isWon());
        // Swapping the first two tiles breaks the order, so the board is no longer won.
        board[0][0] = 2;
        board[0][1] = 1;
        assertFalse(game.isWon());
    }

    private static Cell c(int x, int y) {
        return new Cell(x, y);
    }

    /** A walled arena, free inside but for one cell. */
    private static Board board(Cell cell, Block block) {
        // Rows are built with y outer and x inner, so rows.get(y).get(x) is cell (x,y). The walls
        // sit on columns 0 and 14 and rows 0 and 12; callers that pass FREE get a plain arena.
        List<List<Block>> rows = new ArrayList<>();
        for (int y = 0; y < 13; y++) {
            List<Block> row = new ArrayList<>();
            for (int x = 0; x < 15; x++) {
                boolean edge = x == 0 || y == 0 || x == 14 || y == 12;
                row.add(edge ? Block.INDESTRUCTIBLE_WALL : cell.equals(c(x, y)) ? block : Block.FREE);
            }
            rows.add(row);
        }
        return Board.ofRows(rows);
    }

    private static GameState game(Board board, Player player, Boss boss) {
        // BossElements.makePlayerList builds the list around the one player; boss may be null for
        // tests without a boss. The state starts at tick 0.
        return new GameState(board, BossElements.makePlayerList(player), boss, 0, 20, 0);
    }

    /** A dragon on (13,6) whose next move is the given attack. */
    private static GameState dragon(Player player, Boss.Attack attack, List<Protection> protections) {
        // The dragon starts VULNERABLE on (13,6), unlike the reaper tests' INVULNERABLE bosses,
        // and its attack array holds only the given attack.
        return game(board(c(1, 1), Block.FREE), player, new Dragon(c(13, 6), protections, Boss.State.VULNERABLE, 0,
                Sq.repeat(1, attack).concat(Sq.constant(Boss.Attack.NOTHING)), Sq.constant(0), new Boss.Attack[]{attack}, 0, -1));
    }

    /** The state once a player bomb of range 2 dropped on the cell has gone off (or won). */
    private static GameState blast(GameState state, Cell cell) {
        // The state keeps the given ticks, board, players and boss and adds one PLAYER_1 bomb on
        // cell; every other list is empty, so this bomb is the only one live.
        GameState bombed = new GameState(state.ticks(), state.board(), state.players(),
                List.of(new Bomb(PLAYER_1, cell, 1, 2, false, new Portal())), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), new Portal(), state.getBoss(), 0, 20, 0);
        // At most 5 single ticks, stopping as soon as the game is won so a win is not stepped
        // past; without a win the state after 5 ticks is returned.
        for (int i = 0; i < 5 && !bombed.isGameWon(); i++) {
            bombed = tick(bombed, 1);
        }
        return bombed;
    }

    private static GameState tick(GameState state, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Every step gets a fresh empty move map and the shared empty sets, so no player acts;
            // with ticks 0 the state comes back unchanged.
            state = state.next(new HashMap<>(), NOBODY, NOBODY, NOBODY);
        }
        return state;
    }
}
