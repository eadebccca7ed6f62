/*
 * Drives the arcade boss games (taquin, Flappy Bird and two Bomberman bosses) as a player would,
 * with swipes, joystick and button touches and dialog answers, and checks that each one finishes
 * with the expected result code and boss ID. Robolectric's surface holder gives no canvas, so the
 * DrawingSurfaceView shadow hands every game thread a fresh bitmap canvas per frame and runs
 * onFrame first, which lets the Flappy test steer from inside the game loop. Private game state is
 * read by reflection through BossPlay.field. Bomberman tests pause with back, install a crafted
 * GameState through goOn, and cancel the pause so play resumes from that state.
 */
package xyz.aldelix.longestgameever2.bosses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.bosses.BossPlay.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

import xyz.aldelix.longestgameever2.Games.LoadGames.Bomberman;
import xyz.aldelix.longestgameever2.Games.bomberman.android.*;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.*;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.*;
import xyz.aldelix.longestgameever2.Games.flappybird.Bird;
import xyz.aldelix.longestgameever2.Games.flappybird.Obstacle;
import xyz.aldelix.longestgameever2.Games.taquin.Direction;
import xyz.aldelix.longestgameever2.Games.taquin.MainGame;
import xyz.aldelix.longestgameever2.*;
import xyz.aldelix.longestgameever2.home.Home;

/** The arcade bosses. Robolectric's SurfaceHolder gives no canvas to draw on: the shadow below does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ArcadeBossesTest.DrawingSurfaceView.class)
public class ArcadeBossesTest {

    /** Runs on a game thread before each frame it draws (the flappy test's player). */
    static volatile Runnable onFrame;

    @Implements(SurfaceView.class)
    public static class DrawingSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls return the same object.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockHardwareCanvas() {
                // Every frame costs at least 4 ms of real time, which bounds how fast a game
                // thread runs while the test thread polls.
                SystemClock.sleep(4);
                // Copied to a local because the test thread may set onFrame to null between the
                // null check and the run.
                Runnable frame = onFrame;
                if (frame != null) {
                    frame.run();
                }
                // Bitmap.createBitmap rejects a zero width or height, which a view has before
                // layout, so each side is at least 1 px.
                return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    public void taquinIsSolvedBySwipesOrRunsOutOfMoves() throws Exception {
        Home home = player("bosses", Arrays.asList(0xAAAAAAAA));
        // Boss 12 opens the taquin game, as the mGame field and the swipe handling below show.
        Activity game = start(home, 12);
        TestSupport.clickText(game.getWindow().getDecorView(), "Rules");
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slide the tiles into the empty space to put the numbers back in order.", shadowOf(rules).getMessage().toString());
        // The rules dialog is dismissed before swiping so that touches reach the board.
        rules.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // swipes slide tiles into the gap: the shortest way puts them in order, with its last swipe
        // the last move allowed
        String solution = solve((MainGame) field(game, "mGame"));
        // The move allowance is set to exactly the solution's length so the winning swipe is also
        // the last allowed move; the next assertion shows this still wins rather than ending the
        // game.
        java.lang.reflect.Field movesLeft = game.getClass().getDeclaredField("mOptMovesLeft");
        movesLeft.setAccessible(true);
        movesLeft.setInt(game, solution.length());
        for (char way : solution.toCharArray()) {
            swipe(game, way);
        }
        assertNull(dialog("Game over!"));
        ended(game, Activity.RESULT_OK, 12);

        // out of moves: game over, retry with a new board, then quit from the back button
        Activity next = start(home, 12);
        TextView moves = next.findViewById(R.id.moves_text);
        // Left and right swipes undo each other, so alternating them uses one move per swipe
        // without ever solving the board; the first direction is the one the gap can take.
        String twice = ((MainGame) field(next, "mGame")).canMove(Direction.LEFT) ? "RL" : "LR";
        // 300 swipes use up the whole allowance: the counter reads 0 afterwards, and 300 again
        // after Retry.
        for (int i = 0; i < 300; i++) {
            swipe(next, twice.charAt(i % 2));
        }
        assertEquals("0", moves.getText().toString());
        answer("Game over!", "Retry");
        assertEquals("300", moves.getText().toString());
        next.onBackPressed();
        answer("Do you want to quit?", "Yes");
        ended(next, Activity.RESULT_CANCELED, 12);
    }

    @Test
    public void bombermanMovesBombsPortalsAndPauses() throws Exception {
        Home home = player("bosses", Arrays.asList(0xAAAAAAAA));
        Activity game = start(home, 14);
        // Waits until the game state exists and has run a few ticks, so the game loop is live
        // before any input.
        waitFor(() -> xblast(game) != null && xblast(game).ticks() > 5);

        // a bomb on the start cell, then the joystick up: the player runs north to the wall
        press(game, R.id.bomb);
        // (1, 6) is the start cell, so the bomb appears there before the player moves.
        waitFor(() -> xblast(game).bombedCells().contains(new Cell(1, 6)));
        // dy = -1 puts the finger at the top edge of the stick, and the player moves towards
        // smaller y.
        joystick(game, MotionEvent.ACTION_DOWN, 0, -1);
        // at also requires the player to be centred in the cell, so this waits for the move to
        // complete, not just for the player to enter the cell.
        waitFor(() -> at(game, 1, 1));
        // a portal there, right to the next wall, stop, a second portal: back at the first
        press(game, R.id.portal);
        waitFor(() -> new Cell(1, 1).equals(portal(game).getPortal1()));
        joystick(game, MotionEvent.ACTION_DOWN, 1, 0);
        waitFor(() -> at(game, 3, 1));
        // Lifting the finger stops the player at (3, 1), so the second portal is dropped there and
        // not further along.
        joystick(game, MotionEvent.ACTION_UP, 0, 0);
        press(game, R.id.portal);
        // The second portal at (3, 1) sends the player back to the first one at (1, 1).
        waitFor(() -> new Cell(3, 1).equals(portal(game).getPortal2()) && at(game, 1, 1));
        // The timer label has started counting down from 300.
        assertTrue(Integer.parseInt(text(game, R.id.time)) < 300);
        assertEquals("3", text(game, R.id.player1_counter_lives));

        // back pauses the game under its dialog; cancel goes on; quit gives up the fight
        game.onBackPressed();
        // While the pause dialog shows, the tick count stays the same for 100 ms of real time.
        int ticks = xblast(game).ticks();
        Thread.sleep(100);
        assertEquals(ticks, xblast(game).ticks());
        answer("Game paused.", "Cancel");
        // After Cancel the ticks increase again, showing the game has resumed.
        waitFor(() -> xblast(game).ticks() > ticks);
        game.onBackPressed();
        answer("Game paused.", "Quit game");
        ended(game, Activity.RESULT_CANCELED, 14);
    }

    @Test
    public void bombermanIsWonOrLost() throws Exception {
        Home home = player("bosses", Arrays.asList(0xAAAAAAAA));
        Activity game = start(home, 15);
        waitFor(() -> xblast(game) != null && xblast(game).ticks() > 5);
        // paused, then given a state where a bomb is about to blast the unprotected reaper
        game.onBackPressed();
        // Tick 0, the current players, one bomb at (13, 5) just north of a VULNERABLE reaper at
        // (13, 6); goOn also cancels the pause.
        goOn(game, 0, xblast(game).players(), new Bomb(PlayerID.PLAYER_1, new Cell(13, 5), 1, 2, false, new Portal()),
                new Reaper(new Cell(13, 6), List.of(), Boss.State.VULNERABLE, 0, Sq.constant(Boss.Attack.NOTHING), Sq.constant(3), 25, 14), 0, false);
        waitFor(game::isFinishing);
        ((GameView) game.findViewById(R.id.gameview)).pause();
        ended(game, Activity.RESULT_OK, 15);

        // the reaper (five times as fast) reaches the player's only life: retry, then quit
        Activity lost = bomberman("levelType=\"reaper 1\"##lives=1##speed=500");
        // Retry restarts with the single life restored; the second loss ends with Quit.
        answer("Game over!", "Retry");
        waitFor(() -> text(lost, R.id.player1_counter_lives).equals("1"));
        answer("Game over!", "Quit");
        ended(lost, Activity.RESULT_CANCELED, 15);
        // out of time after one second
        Activity late = bomberman("levelType=\"dragon 2\"##lives=3##timeLimit=1");
        answer("Game over!", "Quit");
        ended(late, Activity.RESULT_CANCELED, 15);

        // a dragon game with portals hands the players back in each tick's order: from tick 1,
        // when the bomb takes the player's only life, the player comes after an absent one
        Activity dragon = bomberman("levelType=\"dragon 1\"##lives=1##portalsActivated=true");
        waitFor(() -> xblast(dragon) != null);
        dragon.onBackPressed();
        // Starts at tick 1 with a one-life player and a bomb placed at that same position
        // (Players.PLAYER_DRAGON_1), while keeping the running game's boss; withBoss is true here.
        goOn(dragon, 1, BossElements.makePlayerList(new Player(PlayerID.PLAYER_1, 1, Players.PLAYER_DRAGON_1, 1, 2)),
                new Bomb(PlayerID.PLAYER_1, Players.PLAYER_DRAGON_1, Ticks.BOMB_FUSE_TICKS, 2, false, new Portal()),
                xblast(dragon).getBoss(), 2, true);
        waitFor(() -> dialog("Game over!") != null);
        // The bomb has taken the only life, so the counter reads 0 when Game over shows.
        assertEquals("0", text(dragon, R.id.player1_counter_lives));
        answer("Game over!", "Quit");
        ended(dragon, Activity.RESULT_CANCELED, 15);
    }

    @Test
    public void flappyBirdFlapsLosesLivesAndWins() throws Exception {
        Home home = player("bosses", Arrays.asList(0xAAAAAAAA));
        // Boss 13 is the Flappy Bird game, whose view holds the flappy GameState.
        Activity game = start(home, 13);
        View view = game.findViewById(R.id.gameview);
        waitFor(() -> bird(view) != null);
        assertEquals("Goal: 5", text(game, R.id.score_to_reach));
        float before = bird(view).getY();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A tap raises the bird's getY by more than 0.5, so in this game a larger y is higher.
        waitFor(() -> bird(view).getY() > before + 0.5f);

        // untouched, it falls to the ground twice: its two lives, then game over
        TextView lives = game.findViewById(R.id.lives);
        // With no taps the bird falls: the first fall leaves x1, the second opens Game over, and
        // Retry restores x2.
        waitFor(() -> lives.getText().toString().equals("x1"));
        answer("Game over!", "Retry");
        waitFor(() -> lives.getText().toString().equals("x2"));

        // flapping whenever it sinks to the bottom of the next gap: five pipes passed win
        TextView score = game.findViewById(R.id.score);
        // Runs on the game thread before each frame, so the bird is steered against the exact
        // positions about to be drawn.
        onFrame = () -> {
            Bird bird = bird(view);
            for (Obstacle pipe : flappy(view).getObstacles()) {
                // Takes the first bottom pipe whose right edge the bird has not yet passed, in the
                // list's order; the break stops at that pipe.
                if (!pipe.isTopObstacle() && pipe.getRightBoundary() >= bird.getLeftBoundary()) {
                    // Taps when the bird has sunk to within half its height plus 0.6 of the bottom
                    // pipe's top; for example, pipe top 10 and bird height 2 give a tap whenever y
                    // < 11.6.
                    if (bird.getY() < pipe.getTopBoundary() + bird.getHeight() / 2 + 0.6f) {
                        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                    }
                    break;
                }
            }
        };
        // onFrame is static and runs on every shadowed surface, so it is cleared in finally even
        // if the wait fails; otherwise it would keep steering in later tests.
        try {
            waitFor(() -> score.getText().toString().equals("1"));
            ended(game, Activity.RESULT_OK, 13);
        } finally {
            onFrame = null;
        }
    }

    /** The swipes (Left, Right, Up, Down) that order the board, found breadth-first. */
    private static String solve(MainGame game) {
        // the tiles column after column, as MainGame.isWon reads them
        String start = "";
        // getBoard is read column by column, so string index = column * 3 + row and the ordered
        // board is "123456780", with the gap last.
        for (int[] column : game.getBoard()) {
            for (int n : column) {
                start += n;
            }
        }
        // Maps every board reached so far to the swipes that first reached it; the start board
        // maps to no swipes.
        Map<String, String> swipes = new HashMap<>(Map.of(start, ""));
        ArrayDeque<String> todo = new ArrayDeque<>(List.of(start));
        // The search stops only when the ordered board is reached, so the start board must be
        // solvable. Breadth-first order makes the first path found a shortest one.
        while (!swipes.containsKey("123456780")) {
            String at = todo.poll();
            int gap = at.indexOf('0');
            // swipes: left takes the gap on in its column, right back, up to the next column, down back
            int[] to = {gap % 3 == 2 ? -1 : gap + 1, gap % 3 == 0 ? -1 : gap - 1, gap + 3 < 9 ? gap + 3 : -1, gap - 3};
            for (int i = 0; i < 4; i++) {
                if (to[i] >= 0) {
                    char[] next = at.toCharArray();
                    // The tile at the target slides into the old gap, and the gap takes its place.
                    next[gap] = next[to[i]];
                    next[to[i]] = '0';
                    // putIfAbsent returns null only for a board not seen before, so each board is
                    // queued once and keeps its first, and therefore shortest, path.
                    if (swipes.putIfAbsent(new String(next), swipes.get(at) + "LRUD".charAt(i)) == null) {
                        todo.add(new String(next));
                    }
                }
            }
        }
        return swipes.get("123456780");
    }

    /** A finger moved 200 px across the screen. */
    private static void swipe(Activity game, char way) {
        // Touches go to the decor view, which reaches whatever listener handles swipes on the
        // whole screen.
        View screen = game.getWindow().getDecorView();
        touch(screen, MotionEvent.ACTION_DOWN, 500, 1000);
        // The finger goes down at (500, 1000) and lifts 200 px away along the axis of the swipe;
        // for 'U' it lifts at (500, 800).
        touch(screen, MotionEvent.ACTION_UP, 500 + (way == 'R' ? 200 : way == 'L' ? -200 : 0), 1000 + (way == 'D' ? 200 : way == 'U' ? -200 : 0));
        // Lets the main looper process the swipe before the next one.
        TestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and up events share time 0 and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A bomberman boss with these arguments, as BossManager starts it. */
    private static Activity bomberman(String args) throws Exception {
        // The reward extras and boss ID are the ones ended checks against (boss 15).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BombermanActivity.class)
                .putExtra("isBoss", true).putExtra("xp", 20).putExtra("circuits", 30).putExtra("bossID", 15);
        Bomberman.putExtras(intent, args);
        return open(intent);
    }

    /** The paused bomberman game goes on from this tick with these players, bomb and boss. */
    private static void goOn(Activity game, int ticks, List<Player> players, Bomb bomb, Boss boss, int options, boolean withBoss) throws Exception {
        // Every list except the players and the single bomb is empty, the portal is new, and the
        // board is taken from the running game.
        GameState state = new GameState(ticks, xblast(game).board(), players, List.of(bomb), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), new Portal(), boss, options, 20, 0);
        ((GameView) game.findViewById(R.id.gameview)).setElements((BombermanActivity) game, state, 1, game.findViewById(R.id.time), 20,
                new TextView[]{game.findViewById(R.id.player1_counter_lives)}, new ImageView[]{game.findViewById(R.id.player1_background_lives)}, withBoss);
        // goOn needs the game paused first: it cancels the pause dialog, and waitFor fails after
        // 20 s if that dialog never shows.
        answer("Game paused.", "Cancel");
    }

    private static GameState xblast(Activity game) {
        // Null until the game view has created its state, which is why the waits check for null
        // first.
        return (GameState) field(game.findViewById(R.id.gameview), "mGameState");
    }

    private static Portal portal(Activity game) {
        return (Portal) field(xblast(game), "mPortal");
    }

    private static boolean at(Activity game, int x, int y) {
        Player player = xblast(game).players().get(0);
        // Only the first player in the list is checked.
        return player.position().isCentral() && player.position().containingCell().equals(new Cell(x, y));
    }

    private static void press(Activity game, int button) {
        // A full down and up inside the button at (1, 1), in the view's own coordinates.
        touch(game.findViewById(button), MotionEvent.ACTION_DOWN, 1, 1);
        touch(game.findViewById(button), MotionEvent.ACTION_UP, 1, 1);
    }

    /** The finger on the joystick, at its edge towards (dx, dy). */
    private static void joystick(Activity game, int action, int dx, int dy) {
        View stick = game.findViewById(R.id.joystick);
        // Maps dx and dy from -1..1 to 0..size; with a 300 px stick, dx = 1 gives x = 300 (right
        // edge) and dx = 0 gives 150 (centre).
        touch(stick, action, stick.getWidth() / 2f * (1 + dx), stick.getHeight() / 2f * (1 + dy));
    }

    private static xyz.aldelix.longestgameever2.Games.flappybird.GameState flappy(View view) {
        // This is the flappy GameState, not the Bomberman one, which is why the name is fully
        // qualified.
        return (xyz.aldelix.longestgameever2.Games.flappybird.GameState) field(view, "mGameState");
    }

    private static Bird bird(View view) {
        // Null until the flappy state exists, so waitFor can poll for the bird.
        return flappy(view) == null ? null : flappy(view).getBird();
    }
}
