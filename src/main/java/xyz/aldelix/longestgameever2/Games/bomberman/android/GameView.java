/*
 * Runs a Bomberman match on a SurfaceView: a background thread advances the server-side game state
 * once per tick and then draws the packed client state onto the surface. Each tick merges boss AI
 * moves with the latest touch input for PLAYER_1, computes the next state, packs it into bitmaps,
 * pushes timer and lives text to the UI thread, and stores the frame data in fields that run()
 * then draws. setElements must supply the activity, state and widgets before the loop does any
 * work; until then the thread only waits. pause() stops the thread and resume() starts a new one.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.client.GameState;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.client.ImageCollection;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.AIBoss;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.GameStatePacker;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Level;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Player;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Math2;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerAction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.Pair;

public class GameView extends SurfaceView implements Runnable
{
    private boolean mInitiatedBitmaps = false;
    /**
     * Number of players passed to the image collection and the state packer.
     */
    private int mNbPlayers;
    private Thread mGame;
    private boolean mIsGamePaused;
    private BombermanActivity mMain = null;

    /**
     * Wall-clock start of the latest tick, in milliseconds, used to pace the loop.
     */
    private long mTime = 0;
    private TextView mTimeDisplay;
    /**
     * Target length of one tick in milliseconds.
     */
    private int mTicksDuration;
    private AIBoss mAIBoss = null;
    /**
     * Indexed by player ordinal, so it must have an entry for every present player; the same holds
     * for the two arrays below.
     */
    private TextView[] mLives;
    private ImageView[] mBackgroundLives;
    /**
     * Marks players whose background has already been switched to the dead look, so the switch
     * happens once.
     */
    private boolean[] mDeadBackground;

    /**
     * Written by input handlers and consumed once per tick, then reset to NONE.
     */
    private PlayerAction mCurrentAction = PlayerAction.NONE;
    private Direction mCurrentDirection = Direction.NONE;

    private ImageCollection mImages;
    private xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.GameState mGameState;
    /**
     * Frame data produced by the update step and read by run(); the update writes all of them
     * before run() is called.
     */
    private double blockWidth, blockHeight;
    private GameState.Boss boss;
    private Iterator<Bitmap> boardIterator = null, bombsIterator, protectionsIterator;
    private GameState gameStateToPrint;
    private SurfaceHolder mHolder;

    private static final Paint PAINT = new Paint();

    /**
     * Orders players by y so that players further down are drawn later and appear on top. Null or
     * dead players sort after every live one, so the draw loop can stop at the first of them. Ties
     * in y are broken by rotating ordinals: PLAYER_1 maps to (-1 floorMod n) = n-1 and sorts last,
     * while the id just after PLAYER_1 maps to 0 and sorts first.
     */
    private static final Comparator<GameState.Player >
            COMPARATOR = (pl1, pl2) -> {
                if (pl2 == null || pl2.nbLives() == 0) {
                    return -1;
                } else if (pl1 == null || pl1.nbLives() == 0) {
                    return 1;
                }

                final int cy = Integer.compare(pl1.position().y(), pl2.position().y());

                if (cy == 0) {
                    final int shift = PlayerID.PLAYER_1.ordinal() + 1;
                    final int px = Math2.floorMod(pl1.playerId().ordinal() - shift, PlayerID.values().length);
                    final int py = Math2.floorMod(pl2.playerId().ordinal() - shift, PlayerID.values().length);

                    return Integer.compare(px, py);
                }

                return cy;
            };

    /**
     * The game thread starts here but does nothing until setElements has been called and the view
     * has a width.
     */
    public GameView(Context context, AttributeSet attribute) {
        super(context, attribute);
        mIsGamePaused = false;

        setFocusable(true);
        setFocusableInTouchMode(true);

        mHolder = getHolder();

        loopGameRunning();
    }

    /**
     * Each pass sleeps until a full tick has elapsed, updates the state, then calls run() to draw.
     * The thread ends when the pause flag is set or the game is lost.
     */
    private void loopGameRunning() {
        this.mGame = new Thread(() -> {
            while (!mIsGamePaused) {
                long cur = System.currentTimeMillis();
                // Example: with a 50 ms tick, last tick at 1000 and now 1020, 20 < 49, so it
                // sleeps 50 - 1020 + 1000 - 1 = 29 ms.
                if (cur - mTime < mTicksDuration - 1)
                    try {
                        Thread.sleep(mTicksDuration - cur + mTime - 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                mTime = System.currentTimeMillis();

                // Waits for setElements and for layout, since the images are sized from the view
                // width.
                while (mMain == null || getWidth() <= 0)
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                if (!mGameState.isGameWon()) {
                    if (mGameState.isGameLost()) {
                        // Setting the flag before returning lets resume() from the retry button
                        // start a fresh thread.
                        mIsGamePaused = true;

                        final Activity activity = ViewUtilityFunctions.getActivity(getContext());

                        activity.runOnUiThread(() -> {
                            final PrefabDialog alertDialog = new PrefabDialog(activity);

                            alertDialog.setCancelable(false);
                            alertDialog.setText(OtherUtilityFunctions.getStringID(activity, "game_over") + OtherUtilityFunctions.getStringID(activity, "restart_or_quit_on_lose"));

                            // Restarts the match through the activity, then starts a new loop
                            // thread.
                            alertDialog.setPositiveButton(OtherUtilityFunctions.getStringID(activity, "retry"), v -> {
                                mMain.startGame();

                                resume();

                                alertDialog.dismiss();
                            });

                            alertDialog.setNegativeButton(OtherUtilityFunctions.getStringID(activity, "quit"), v -> mMain.exitLost());

                            alertDialog.show();
                        });

                        return;
                    } else {
                        // Bitmaps are built on the first live tick, because only then is the view
                        // width known.
                        if (!mInitiatedBitmaps) {
                            mInitiatedBitmaps = true;
                            mImages = new ImageCollection(getResources(), mNbPlayers, getWidth());
                        }

                        final Map<PlayerID, Direction> directionMap = new HashMap<>();
                        final Set<PlayerID> players = new HashSet<>();
                        final Set<PlayerID> atomics = new HashSet<>();
                        final Set<PlayerID> portals = new HashSet<>();

                        final AIBoss bossIA = mAIBoss;

                        if (bossIA != null) {
                            // AI choices come first, so the human input below can override
                            // PLAYER_1's direction.
                            final Map<PlayerID, Pair<Direction, PlayerAction>> bossEntities = bossIA.computeAIMoves(mGameState);

                            for (final Map.Entry<PlayerID, Pair<Direction, PlayerAction>> entry : bossEntities.entrySet()) {
                                directionMap.put(entry.getKey(), entry.getValue().getLeft());

                                // Only the three drop actions are recorded; any other action
                                // leaves the sets untouched.
                                switch (entry.getValue().getRight()) {
                                    case DROP_BOMB:
                                        players.add(entry.getKey());
                                        break;
                                    case DROP_NUC:
                                        atomics.add(entry.getKey());
                                        break;
                                    case DROP_PORTAL:
                                        portals.add(entry.getKey());
                                }
                            }
                        }

                        // A NONE direction keeps whatever the AI put for PLAYER_1, if anything.
                        if (mCurrentDirection != Direction.NONE)
                            directionMap.put(PlayerID.PLAYER_1, mCurrentDirection);

                        switch (mCurrentAction) {
                            case DROP_BOMB:
                                players.add(PlayerID.PLAYER_1);
                                break;
                            case DROP_NUC:
                                atomics.add(PlayerID.PLAYER_1);
                                break;
                            case DROP_PORTAL:
                                portals.add(PlayerID.PLAYER_1);
                        }

                        // Input is one-shot: a single tap produces one action in one tick rather
                        // than repeating every tick.
                        mCurrentAction = PlayerAction.NONE;
                        mCurrentDirection = Direction.NONE;

                        mGameState = mGameState.next(directionMap, players, atomics, portals);

                        final GameState state = GameStatePacker.pack(
                                Level.DEFAULT_PAINTER, mGameState, mImages, mNbPlayers
                        );

                        final double tempBlockWidth = mImages.getBlockWidth();
                        final double tempBlockHeight = mImages.getBlockHeight();
                        final GameState.Boss b = state.boss();
                        // Everything is computed into locals first and published to the fields
                        // only at the end of the tick.
                        final Iterator<Bitmap> tempBoardIterator = state.board().iterator();
                        final Iterator<Bitmap> tempBombsIterator = state.bombs().iterator();
                        final Iterator<Bitmap> tempProtectionsIterator =
                                b == null ? null : state.protections().iterator();

                        //Set the timer
                        final int tempTime = (int)(mGameState.remainingTime());

                        final Activity activity = ViewUtilityFunctions.getActivity(getContext());

                        if (tempTime >= 0) {
                            activity.runOnUiThread(() ->
                                    mTimeDisplay.setText(tempTime + ""));
                        }

                        //Manage Lives/Death
                        for (final Player player : mGameState.players()) {
                            // Absent players have no widgets to update.
                            if (player.lifeState().state() == Player.LifeState.State.ABSENT)
                                continue;

                            final int pID = player.id().ordinal();

                            if ((player.lives() == 0) && (!mDeadBackground[pID])) {
                                activity.runOnUiThread(() -> {
                                    ImageView imageView = mBackgroundLives[pID];

                                    // The drawable id is a fixed base plus twice the player
                                    // ordinal.
                                    imageView.setBackground(
                                            getContext().getResources().getDrawable(2131231306 + pID * 2)
                                    );
                                });

                                mDeadBackground[pID] = true;
                            }

                            // Lives text is refreshed for every present player on every tick.
                            activity.runOnUiThread(() -> mLives[pID].setText(player.lives() + ""));
                        }

                        gameStateToPrint = state;

                        blockWidth = tempBlockWidth;
                        blockHeight = tempBlockHeight;
                        boss = b;
                        boardIterator = tempBoardIterator;
                        bombsIterator = tempBombsIterator;
                        protectionsIterator = tempProtectionsIterator;
                    }
                } else {
                    // While the game stays won, this runs on each pass of the loop, and drawing
                    // still follows.
                    mMain.exitWon();
                }

                run();
            }
        });

        mGame.start();
    }

    /**
     * Drawing goes through the surface holder in run(), not through this callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * True when a boss exists and either there is no player or the boss lies below the player's
     * containing cell, so the boss is drawn before that player and the player appears on top.
     */
    public boolean compareBossPrint(GameState.Boss b, GameState.Player pl) {
        return (b != null) && ((pl == null) || (b.position().y() > pl.position().containingCell().y()));
    }

    /**
     * Must be called before the loop thread can progress; it is waiting on mMain and the view
     * width. Hiding and then showing the view forces a visibility change on the surface.
     */
    public void setElements(BombermanActivity main, xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.GameState gameState,
        int nbPlayers, TextView timer, int ticksDuration, TextView[] lives, ImageView[] backgrounds, boolean withBoss) {
        mMain = main;
        mGameState = gameState;
        mNbPlayers = nbPlayers;
        mTimeDisplay = timer;
        mTicksDuration = ticksDuration;
        mLives = lives;
        mBackgroundLives = backgrounds;
        // Sized from the backgrounds array, which must be at least as long as the largest present
        // player ordinal plus one.
        mDeadBackground = new boolean[backgrounds.length];
        if (withBoss)
            mAIBoss = new AIBoss();

        setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void setPlayerAction(PlayerAction action) {
        mCurrentAction = action;
    }

    public void setPlayerDirection(Direction direction) {
        mCurrentDirection = direction;
    }

    @Override
    public void run() {

        final GameState state = gameStateToPrint;

        final double tempBlockWidth = blockWidth;
        final double tempBlockHeight = blockHeight;
        final GameState.Boss b = boss;
        final Iterator<Bitmap> tempBoardIterator = boardIterator;
        final Iterator<Bitmap> tempBombsIterator = bombsIterator;
        final Iterator<Bitmap> tempProtectionsIterator = protectionsIterator;

        final Canvas canvas;
        // A hardware canvas is used on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas = mHolder.lockHardwareCanvas();
        } else {
            canvas = mHolder.lockCanvas();
        }

        // The surface may not exist yet, or may already be gone; the frame is then skipped.
        if (canvas == null)
            return;

        int idx = 0;

        // Cells are laid out row-major in 15 columns: index 17 gives column 2 and row 1, so dx = 2
        // * blockWidth and dy = blockHeight.
        for (Iterator<Bitmap> it = tempBoardIterator; it.hasNext(); ) {
            final double dx = (idx % 15) * tempBlockWidth;
            final double dy = (idx / 15) * tempBlockHeight;
            final Bitmap bImage = it.next();

            if (bImage != null)
                canvas.drawBitmap(bImage, (int)dx, (int)dy, PAINT);

            // Protections are advanced in step with the board so that each one lands on the same
            // cell.
            if (tempProtectionsIterator != null) {
                final Bitmap prot = tempProtectionsIterator.next();

                if (prot != null) {
                    canvas.drawBitmap(prot, (int)dx, (int)dy, PAINT);
                }
            }

            ++idx;
        }

        // Portals use cell coordinates, scaled by the block size.
        for (final GameState.Portal portal : state.portals()) {
            if (portal == null || portal.getImage() == null)
                continue;

            canvas.drawBitmap(portal.getImage(), (int)(portal.position().x() * tempBlockWidth), (int)(portal.position().y() * tempBlockHeight), PAINT);
        }

        idx = 0;
        for (Iterator<Bitmap> it = tempBombsIterator; it.hasNext(); ) {
            final double dx = (idx % 15) * tempBlockWidth;
            final double dy = (idx / 15) * tempBlockHeight;
            final Bitmap bImage = it.next();

            if (bImage != null)
                canvas.drawBitmap(bImage, (int)dx, (int)dy, PAINT);

            ++idx;
        }

        final double subBlockWidth = mImages.getSubCellWidth();
        final double subBlockHeight = mImages.getSubCellHeight();

        // Set once the boss has been drawn, so it is painted exactly once, interleaved with
        // players by depth.
        final boolean[] printedBoss = new boolean[1];

        final ArrayList<GameState.Player> arrayPlayer = new ArrayList<>(state.players());

        Collections.sort(arrayPlayer, COMPARATOR);

        for (final GameState.Player player : arrayPlayer) {
            if (!printedBoss[0] && compareBossPrint(b, player)) {
                canvas.drawBitmap(b.getImage(),
                        (int)((b.position().x() - 0.5) * tempBlockWidth),
                        (int)((b.position().y() - 1.8) * tempBlockHeight), PAINT);
                printedBoss[0] = true;
            }

            // Sorting put all null or dead players at the end, so nothing after this point needs
            // drawing.
            if (player == null || player.nbLives() == 0)
                break;

            // Player positions are in sub-cells, shifted by the sprite offsets so that the sprite
            // is placed relative to its position.
            final double dx = (player.position().x() * subBlockWidth);
            final double dy = (player.position().y() * subBlockHeight);

            canvas.drawBitmap(player.image(), (int)dx - mImages.getPlayerXOffset(), (int)dy - mImages.getPlayerYOffset(), PAINT);
        }

        // The boss was below every drawn player, or there were no players, so it goes on top last.
        if (!printedBoss[0] && b != null) {
            // The boss sprite is shifted half a block left and 1.8 blocks up from its position.
            canvas.drawBitmap(b.getImage(),
                    (int)((b.position().x() - 0.5) * tempBlockWidth),
                    (int)((b.position().y() - 1.8) * tempBlockHeight), PAINT);
        }

        mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Blocks until the loop thread finishes its current pass. It must not be called from that
     * thread, since joining itself would never return.
     */
    public void pause() {
        mIsGamePaused = true;

        try {
            mGame.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A finished Thread cannot be restarted, so a new one is created; calling this while the game
     * is running does nothing.
     */
    public void resume() {
        if (!mIsGamePaused)
            return;

        mIsGamePaused = false;

        loopGameRunning();
    }
}
