/*
 * Runs a Bomberman-style match in a full-screen activity. Once the layout is measured it sizes the
 * game view to a 15 by 13 grid, reads the match settings from the launching intent, builds a
 * Level's initial state and passes it to GameView, then wires the bomb button, the portal button
 * and the joystick to that view. The back key, onPause and a lost connection all open the same
 * pause dialog, which can resume the game, restart it through startGame or quit it. Results go
 * back to the caller through exitWon or exitLost, carrying the boss or next-level data read at
 * start.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.DrawableUtilityFunctions;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Level;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerAction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Ticks;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

public class BombermanActivity extends TLGEActivity {

    /**
     * The joystick sector last sent to the game view. Each callback compares against it, so
     * holding the stick in one sector sends its direction only once. It starts at STOP, matching
     * the stop indicator the joystick code starts from.
     */
    private PlayerAction mLastAction = PlayerAction.STOP;
    /**
     * Intent extra keys read by startGame. TIME, SPEED, LIVES, LEVEL_TYPE and PORTALS are unboxed
     * or dereferenced directly and must be present. NUKES and AIS_LIVES are checked with hasExtra
     * first.
     */
    public static final String XBLAST_TIME = "time";
    public static final String XBLAST_SPEED = "speed";
    public static final String XBLAST_LIVES = "lives";
    public static final String XBLAST_AIS_LIVES = "ai lives";
    public static final String XBLAST_LEVEL_TYPE = "level type";
    public static final String XBLAST_PORTALS = "portals";
    public static final String XBLAST_NUKES = "nukes";
    /**
     * Read only when isBoss is false, and returned by exitWon.
     */
    private int mNextLevelRef;
    private boolean mIsEasy;
    /**
     * Read only when isBoss is true, and returned unchanged by both exitWon and exitLost.
     */
    private int mXP;
    private boolean mIsBoss;
    private int mCircuits;
    private int mBossID;

    /**
     * Stays null until startGame first runs, so onBackPressed does nothing before the game has
     * loaded.
     */
    private GameView mGameView = null;
    /**
     * Prevents a second pause dialog, since onPause and onConnectionLost also route through
     * onBackPressed. It is cleared by the cancel button and by startGame.
     */
    private boolean mIsGamePaused = false;

    /**
     * The active joystick indicator is set to CLICKED and the one it replaces returns to
     * UNCLICKED. ALPHA_BUTTON is the transparency of the bomb and portal buttons.
     */
    private static final float ALPHA_BUTTON_UNCLICKED = 0.3f;
    private static final float ALPHA_BUTTON_CLICKED = 0.6f;
    private static final float ALPHA_BUTTON = 0.4f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.bomberman_main);

        Resources resources = getResources();

        final RelativeLayout main = findViewById(R.id.main);
        final GameView gameView = findViewById(R.id.gameview);
        final Button buttonBomb = findViewById(R.id.bomb);
        buttonBomb.setAlpha(ALPHA_BUTTON);
        final Button buttonPortal = findViewById(R.id.portal);
        buttonPortal.setAlpha(ALPHA_BUTTON);
        final JoystickView joystick = findViewById(R.id.joystick);

        // Posted so it runs after layout, when main has real, non-zero width and height to size
        // the game from.
        main.post(() -> {
            int width = main.getWidth();
            int height = main.getHeight();
            // Resize the game view so it fits in the parent while keeping the 15x13 grid of 64x48 cells

            /* +------------+
               |            |
               |            |
               | +--------+ |
               | | XBLAST | |
               | |        | |
               | +--------+ |
               |            |
               |            |
               +------------+
               This is the logic */

            int gameWidth, gameHeight;

            // Compares the screen's aspect ratio with the grid's 960/624 (about 1.54). Example
            // with a narrow 1080 by 1920 area: 1080 is already a multiple of 15, so the width
            // stays 1080 and the height becomes 1080*624/64/15 = 702.
            if ((double) width / (double) height < (double) (15 * 64) / (double) (13 * 48)) {
                // The width is too small compared to the height
                gameWidth = width - width % 15;
                gameHeight = gameWidth * 13 * 48 / 64 / 15;
            } else {
                // The height is too small compared to the width
                gameHeight = height - height % 13;

                // Wide case, rounded per cell so all 13 rows share one cell size. Example with
                // height 1080: the multiple of 13 is 1079, 1079*64/48 = 1438, and /13 gives a
                // column width of 110. The cell height is 110*48/64 = 82, giving a 1650 by 1066
                // view.
                gameWidth = gameHeight * 64 / 48;
                gameWidth = gameWidth / 13;
                gameHeight = gameWidth * 48 / 64;
                gameWidth *= 15;
                gameHeight *= 13;

            }
            // Writes the computed size straight into the view's existing LayoutParams object.
            ViewGroup.LayoutParams params = gameView.getLayoutParams();
            params.height = gameHeight;
            params.width = gameWidth;

            // Now we can load the game
            gameView.post(() -> {
                // This nested post runs after the buttons are laid out, so their getWidth and
                // getHeight values are usable for createScaledBitmap, which rejects a zero size.
                Intent intent = getIntent();
                // Unboxed directly, so the launching intent must always supply isBoss, plus the
                // extras for the branch it selects.
                mIsBoss = (boolean) intent.getSerializableExtra("isBoss");
                if (mIsBoss) {
                    mXP = (int) intent.getSerializableExtra("xp");
                    mCircuits = (int) intent.getSerializableExtra("circuits");
                    mBossID = (int) intent.getSerializableExtra("bossID");
                } else {
                    mNextLevelRef = (int) intent.getSerializableExtra("levelRef");
                    mIsEasy = (boolean) intent.getSerializableExtra("isEasy");
                }
                // The game is started before the controls are wired, so mGameView is set before
                // any button or joystick event can reach the game view.
                startGame();
                // The portal button is kept when the portals extra is absent or true, and hidden
                // otherwise.
                if (!(intent.hasExtra(XBLAST_PORTALS)) || ((boolean) intent.getSerializableExtra(XBLAST_PORTALS))) {

                    Bitmap portalButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.portal_button), buttonPortal.getWidth(), buttonPortal.getHeight(), false);
                    // The pressed image is a mutable copy darkened in place. The original bitmap
                    // stays untouched as the released image.
                    Bitmap portalButtonPressedBitmap = portalButtonBitmap.copy(portalButtonBitmap.getConfig(), true);
                    DrawableUtilityFunctions.darkenBitMap(portalButtonPressedBitmap);
                    BitmapDrawable portalButtonDrawable = new BitmapDrawable(portalButtonBitmap);
                    BitmapDrawable portalButtonPressedDrawable = new BitmapDrawable(portalButtonPressedBitmap);
                    // Returning true consumes the whole gesture so ACTION_UP is delivered. The
                    // action is sent on press only, and release just restores the image and
                    // reports a click for accessibility.
                    buttonPortal.setOnTouchListener((v, event) -> {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                gameView.setPlayerAction(PlayerAction.DROP_PORTAL);
                                buttonPortal.setBackground(portalButtonPressedDrawable);
                                break;
                            case MotionEvent.ACTION_UP:
                                buttonPortal.setBackground(portalButtonDrawable);
                                v.performClick();
                                break;
                            default:
                                break;
                        }
                        return true;
                    });
                } else {
                    buttonPortal.setVisibility(View.GONE);
                }
                Bitmap bombButtonBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.bomb_button), buttonBomb.getWidth(), buttonBomb.getHeight(), false);
                Bitmap bombButtonPressedBitmap = bombButtonBitmap.copy(bombButtonBitmap.getConfig(), true);
                DrawableUtilityFunctions.darkenBitMap(bombButtonPressedBitmap);
                BitmapDrawable bombButtonDrawable = new BitmapDrawable(bombButtonBitmap);
                BitmapDrawable bombButtonPressedDrawable = new BitmapDrawable(bombButtonPressedBitmap);
                // Same press and release handling as the portal button, but sending DROP_BOMB on
                // press.
                buttonBomb.setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            gameView.setPlayerAction(PlayerAction.DROP_BOMB);
                            buttonBomb.setBackground(bombButtonPressedDrawable);
                            break;
                        case MotionEvent.ACTION_UP:
                            buttonBomb.setBackground(bombButtonDrawable);
                            v.performClick();
                            break;
                        default:
                            break;
                    }
                    return true;
                });

                final View moveN = findViewById(R.id.move_n);
                final View moveS = findViewById(R.id.move_s);
                final View moveE = findViewById(R.id.move_e);
                final View moveW = findViewById(R.id.move_w);
                final View stop = findViewById(R.id.stop);
                // A one-element array, because a lambda cannot reassign a captured local but can
                // change an array slot.
                final View[] currentIndicator = {stop};
                joystick.setOnMoveListener((angle, strength) -> {
                    // A strength of 25 or less is a dead zone treated as STOP, so small movements
                    // near the centre do not steer the player.
                    if (strength <= 25) {
                        if (mLastAction != PlayerAction.STOP) {
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_UNCLICKED);
                            currentIndicator[0] = stop;
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_CLICKED);
                            mLastAction = PlayerAction.STOP;
                            gameView.setPlayerDirection(Direction.STOP);
                        }
                    } else if (angle <= 45 || angle > 315) {
                        if (mLastAction != PlayerAction.MOVE_E) {
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_UNCLICKED);
                            currentIndicator[0] = moveE;
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_CLICKED);
                            mLastAction = PlayerAction.MOVE_E;
                            gameView.setPlayerDirection(Direction.E);
                        }
                    } else if (angle <= 135) {
                        if (mLastAction != PlayerAction.MOVE_N) {
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_UNCLICKED);
                            currentIndicator[0] = moveN;
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_CLICKED);
                            mLastAction = PlayerAction.MOVE_N;
                            gameView.setPlayerDirection(Direction.N);
                        }
                    } else if (angle <= 225) {
                        if (mLastAction != PlayerAction.MOVE_W) {
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_UNCLICKED);
                            currentIndicator[0] = moveW;
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_CLICKED);
                            mLastAction = PlayerAction.MOVE_W;
                            gameView.setPlayerDirection(Direction.W);
                        }
                    } else {
                        if (mLastAction != PlayerAction.MOVE_S) {
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_UNCLICKED);
                            currentIndicator[0] = moveS;
                            currentIndicator[0].setAlpha(ALPHA_BUTTON_CLICKED);
                            mLastAction = PlayerAction.MOVE_S;
                            gameView.setPlayerDirection(Direction.S);
                        }
                    }
                });
            });
        });
    }

    @Override
    public void onBackPressed() {
        // Acts only once a game exists and is not already paused, so repeated back presses or
        // pauses open a single dialog.
        if (mGameView != null && !mIsGamePaused) {
            this.mIsGamePaused = true;
            mGameView.pause();
            final PrefabDialog popup = new PrefabDialog(this);
            // Not cancelable, so the player has to choose quit, cancel or restart to leave the
            // dialog.
            popup.setCancelable(false);
            popup.setText(OtherUtilityFunctions.getStringID(this, "game_paused") + OtherUtilityFunctions.getStringID(this, "restart_or_quit"));
            // Quitting ends the activity as a loss, with RESULT_CANCELED.
            popup.setPositiveButton(OtherUtilityFunctions.getStringID(this, "quit_game"), (v) -> exitLost());
            popup.setNegativeButton(OtherUtilityFunctions.getStringID(this, "annuler"), (v) -> {
                mIsGamePaused = false;
                mGameView.resume();
                popup.dismiss();
            });
            final PrefabButton restart = new PrefabButton(this);
            // startGame rebuilds the level from the same intent and clears mIsGamePaused, then the
            // view is resumed and the dialog closed.
            restart.setOnClickListener((v)-> {
                startGame();
                mGameView.resume();
                popup.dismiss();
            });
            final PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(
                    PercentRelativeLayout.LayoutParams.MATCH_PARENT,
                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT
            );
            restart.setLayoutParams(params);
            restart.setText(OtherUtilityFunctions.getStringID(this, "restart"));
            popup.addViewBottom(restart);
            popup.show();
        }
    }


    /**
     * Rebuilds the whole match from the intent extras each time it is called, both from onCreate
     * and from the restart button.
     */
    public void startGame() {
        this.mIsGamePaused = false;
        Intent intent = getIntent();
        int time = (int) intent.getSerializableExtra(BombermanActivity.XBLAST_TIME);
        // A percentage that scales tick length inversely. At 200 the tick lasts half the default
        // duration, at 50 it lasts twice as long, and 0 would divide by zero below.
        int bombSpeed = (int) intent.getSerializableExtra(BombermanActivity.XBLAST_SPEED); // percentage
        int lives = (int) intent.getSerializableExtra(BombermanActivity.XBLAST_LIVES);
        String levelType = (String) intent.getSerializableExtra(BombermanActivity.XBLAST_LEVEL_TYPE);
        boolean portals = (boolean) intent.getSerializableExtra(BombermanActivity.XBLAST_PORTALS);
        boolean nukes = intent.hasExtra(BombermanActivity.XBLAST_NUKES) && (boolean) intent.getSerializableExtra(BombermanActivity.XBLAST_NUKES);

        // Bit flags: 1 for nukes, 2 for portals
        int specialItems = (nukes ? 1 : 0) | (portals ? 2 : 0);

        // Any level type without "AI" in it is played by one player.
        boolean solo = !levelType.contains("AI");
        // AI lives fall back to the player's lives when no separate count is given.
        int aiLives = intent.hasExtra(BombermanActivity.XBLAST_AIS_LIVES) ? (int) intent.getSerializableExtra(BombermanActivity.XBLAST_AIS_LIVES) : lives;
        int playerNum;
        if (solo) {
            playerNum = 1;
        } else {
            // Parses the single second-to-last character of the level type as the player count. A
            // non-digit there throws NumberFormatException.
            playerNum = Integer.parseInt(levelType.substring(levelType.length() - 2, levelType.length() - 1));
        }
        TextView[] lifeCounters = new TextView[playerNum];
        ImageView[] lifeBackgrounds = new ImageView[playerNum];

        // Cases fall through on purpose, so a count of 4 fills slots 3, 2, 1 and 0. Only players 2
        // to 4 have their life panels made visible here.
        switch (playerNum) {
            case 4:
                lifeCounters[3] = findViewById(R.id.player4_counter_lives);
                lifeBackgrounds[3] = findViewById(R.id.player4_background_lives);
                lifeBackgrounds[3].setBackground(getResources().getDrawable(R.drawable.s_006_p4));
                findViewById(R.id.player4_lives).setVisibility(View.VISIBLE);
            case 3:
                lifeCounters[2] = findViewById(R.id.player3_counter_lives);
                lifeBackgrounds[2] = findViewById(R.id.player3_background_lives);
                lifeBackgrounds[2].setBackground(getResources().getDrawable(R.drawable.s_004_p3));
                findViewById(R.id.player3_lives).setVisibility(View.VISIBLE);
            case 2:
                lifeCounters[1] = findViewById(R.id.player2_counter_lives);
                lifeBackgrounds[1] = findViewById(R.id.player2_background_lives);
                lifeBackgrounds[1].setBackground(getResources().getDrawable(R.drawable.s_002_p2));
                findViewById(R.id.player2_lives).setVisibility(View.VISIBLE);
            case 1:
                lifeCounters[0] = findViewById(R.id.player1_counter_lives);
                lifeBackgrounds[0] = findViewById(R.id.player1_background_lives);
                lifeBackgrounds[0].setBackground(getResources().getDrawable(R.drawable.s_000_p1));
                break;
        }

        mGameView = findViewById(R.id.gameview);

        // The same tick duration goes to both the Level and the view. With bombSpeed 100 it equals
        // TICK_MILLISECOND_DEFAULT_DURATION. The last argument is true only for non-solo level
        // types.
        mGameView.setElements(
                this,
                new Level(
                        levelType,
                        lives,
                        time,
                        specialItems,
                        aiLives,
                        Ticks.TICK_MILLISECOND_DEFAULT_DURATION * 100 / bombSpeed
                ).initialState(),
                solo ? 1 : playerNum,
                findViewById(R.id.time),
                Ticks.TICK_MILLISECOND_DEFAULT_DURATION * 100 / bombSpeed,
                lifeCounters,
                lifeBackgrounds,
                !solo
        );
        // A time of zero hides the timer view.
        if (time == 0) {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }
    }

    /**
     * Returns RESULT_CANCELED. For boss fights it also sends back the boss extras received at
     * start.
     */
    public void exitLost() {
        Intent result = new Intent();
        if (mIsBoss) {
            result.putExtra("xp", mXP);
            result.putExtra("bossID", mBossID);
            result.putExtra("circuits", mCircuits);
        }
        setResult(Activity.RESULT_CANCELED, result);
        super.finish();
    }

    /**
     * Returns RESULT_OK, with the boss extras for boss fights or the next level reference and
     * difficulty otherwise.
     */
    public void exitWon() {
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);

        if (mIsBoss) {
            result.putExtra("xp", mXP);
            result.putExtra("bossID", mBossID);
            result.putExtra("circuits", mCircuits);
        } else {
            result.putExtra("levelRef", mNextLevelRef);
            result.putExtra("isEasy", mIsEasy);
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the activity opens the pause dialog, so the game is paused when the user comes
        // back.
        onBackPressed();
    }

    @Override
    public void onConnectionLost() {
        // A lost connection also pauses the game and shows the same dialog.
        onBackPressed();
    }
}
