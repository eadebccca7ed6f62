/*
 * Runs one sliding-puzzle round and reports the outcome to the caller through setResult. onCreate
 * reads from the intent extras the grid size, the boss rewards or level data, a move limit and a
 * countdown; -1 disables either limit. startGame resets the limits and then either builds the
 * puzzle at once or waits for the player to press go in a dialog. Swipes become moves on the
 * MainGame, and each real move updates the move counter, checks for a win or a loss and hands the
 * grid to the Board view for a slide. Winning finishes with RESULT_OK and quitting with
 * RESULT_CANCELED, while a loss offers retry or quit.
 */
package xyz.aldelix.longestgameever2.Games.taquin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

public class TaquinActivity extends TLGEActivity {

    /**
     * Minimum swipe length in pixels along the dominant axis; shorter gestures are ignored.
     */
    private static final int MIN_DISTANCE = 30;
    private MainGame mGame = null;
    private int gridHeight = 0;
    private int gridWidth;
    private Board mBoard;
    private TextView mTimerCounter = null;
    private float touchDownX;
    private float touchUpX;
    private float touchDownY;
    private float touchUpY;
    /**
     * Moves still allowed; -1 means there is no limit, and the value is then never decremented.
     */
    private int mOptMovesLeft;
    /**
     * Copied back on every restart; -1 disables the move limit, just as it does for the countdown
     * value below.
     */
    private int mOptMovesLeftStartingValue;
    private int mTimerStartingValue;
    /**
     * Seconds left; written on the Timer thread and shown on the UI thread.
     */
    private int mCurrentTimerValue;
    private boolean mIsBoss;
    private int mXP;
    private int mCircuits;
    private int mBossID;
    private int mNextLevelRef;
    private boolean mIsEasy;
    private TextView mMovesCounter;
    /**
     * Cancelled on finish, loss, restart and destroy, so a previous countdown stops.
     */
    private Timer mTimer;

    @Override
    public void onBackPressed() {
        // Yes finishes as a loss and cancel only closes the dialog; the extra bottom button
        // restarts the round in place.
        PrefabDialog alertDialog = new PrefabDialog(this);
        alertDialog.setText(OtherUtilityFunctions.getStringID(this, "restart_or_quit"));
        alertDialog.setPositiveButton(OtherUtilityFunctions.getStringID(this, "yes"), v -> {
            this.exitLost();
        });
        alertDialog.setNegativeButton(OtherUtilityFunctions.getStringID(this, "annuler"), null);

        PrefabButton buttonBottom = new PrefabButton(this);
        buttonBottom.setOnClickListener(v -> {
            this.startGame();
            alertDialog.dismiss();
        });
        PercentRelativeLayout.LayoutParams layoutParams = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonBottom.setLayoutParams(layoutParams);
        buttonBottom.setText(OtherUtilityFunctions.getStringID(this, "restart"));

        alertDialog.addViewBottom(buttonBottom);
        alertDialog.show();
    }

    /**
     * A boss fight also returns its id, xp and circuits.
     */
    private void exitLost() {
        Intent returnIntent = new Intent();
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mIsBoss) {
            returnIntent.putExtra("bossID", mBossID);
            returnIntent.putExtra("xp", mXP);
            returnIntent.putExtra("circuits", mCircuits);
        }
        setResult(Activity.RESULT_CANCELED, returnIntent);
        super.finish();
    }

    /**
     * Does nothing until the grid is in winning order, then stops the countdown and returns either
     * the boss data or the next level reference and the easy flag.
     */
    private void isWon() {
        if (mGame.isWon()) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            if (mIsBoss) {
                returnIntent.putExtra("bossID", mBossID);
                returnIntent.putExtra("xp", mXP);
                returnIntent.putExtra("circuits", mCircuits);
            } else {
                returnIntent.putExtra("levelRef", mNextLevelRef);
                returnIntent.putExtra("isEasy", mIsEasy);
            }
            super.finish();
        }
    }

    /**
     * Can be reached from the Timer thread, so the dialog is built inside runOnUiThread; it cannot
     * be cancelled, which leaves retry or quit.
     */
    private void gameLost() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        runOnUiThread(() -> {
            PrefabDialog prefabDialog = new PrefabDialog(this);
            prefabDialog.setCancelable(false);
            prefabDialog.setText(OtherUtilityFunctions.getStringID(this, "game_over")
                    + OtherUtilityFunctions.getStringID(this, "restart_or_quit_on_lose"));
            prefabDialog.setPositiveButton(OtherUtilityFunctions.getStringID(this, "retry"), view -> {
                this.startGame();
                prefabDialog.dismiss();
            });
            prefabDialog.setNegativeButton(OtherUtilityFunctions.getStringID(this, "quit"), v -> {
                this.exitLost();
            });
            prefabDialog.show();
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case (MotionEvent.ACTION_UP):
                touchUpX = event.getX();
                touchUpY = event.getY();

                float deltaX = touchUpX - touchDownX;
                float deltaY = touchUpY - touchDownY;

                // The larger delta picks the axis: down at (100,100) and up at (160,120) gives a
                // horizontal swipe of 60, which is above the threshold.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (deltaX > MIN_DISTANCE) {
                        if (mGame != null) {
                            // A left-to-right swipe moves the hole back along the second index, so
                            // the tile on its left slides right. canMove is read first because
                            // next returns a game even when nothing moves, and only real moves go
                            // through moved.
                            boolean shouldChange = mGame.canMove(Direction.LEFT);
                            mGame = mGame.next(Direction.LEFT);
                            if (shouldChange)
                                this.moved();
                        }
                        // Left to right Swipe
                    } else if (deltaX < -MIN_DISTANCE) {
                        // Right to left Swipe
                        if (mGame != null) {
                            boolean shouldChange = mGame.canMove(Direction.RIGHT);
                            mGame = mGame.next(Direction.RIGHT);
                            if (shouldChange)
                                this.moved();
                        }
                    }
                } else { // Vertical Swipe
                    if (deltaY > MIN_DISTANCE) {
                        // Top to Bottom Swipe
                        if (mGame != null) {
                            // A top-to-bottom swipe moves the hole up, so the tile above it slides
                            // down.
                            boolean shouldChange = mGame.canMove(Direction.TOP);
                            mGame = mGame.next(Direction.TOP);
                            if (shouldChange)
                                this.moved();
                        }
                    } else if (deltaY < -MIN_DISTANCE) {
                        if (mGame != null) {
                            // A bottom-to-top swipe moves the hole down, so the tile below it
                            // slides up.
                            boolean shouldChange = mGame.canMove(Direction.BOTTOM);
                            mGame = mGame.next(Direction.BOTTOM);
                            if (shouldChange)
                                this.moved();
                        }
                    }

                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The counter shows the value after this move before the field drops. With 1 left, it shows 0,
     * an unwon grid loses, and the field becomes 0. With -1, nothing is shown, the loss test sees
     * -2, and the field stays -1.
     */
    private void moved() {
        if (mOptMovesLeft != -1) {
            mMovesCounter.setText((Math.max(0, mOptMovesLeft - 1) + ""));
        }
        // The win check runs first, so a win on the last allowed move ends as a win.
        isWon();
        if (mOptMovesLeft - 1 == 0 && !mGame.isWon()) {
            gameLost();
        }
        if (mOptMovesLeft > 0) {
            mOptMovesLeft--;
        }
        int pos = mGame.getPos();
        // isInit false makes the Board slide the moved tile from the new hole into the old one.
        mBoard.initiateBoard(mGame.getBoard(), mGame.get_i(pos), mGame.get_j(pos), false);
        mBoard.invalidate();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.carre_magique_main);
        View mLayout = findViewById(R.id.activity_main);
        int height = OtherUtilityFunctions.getScreenHeight(this);
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        // The background is scaled to a strip one sixteenth of the screen height wide and full
        // height tall, then tiled in both directions.
        bg = Bitmap.createScaledBitmap(bg, height / 16, height, false);
        BitmapDrawable tiles = new BitmapDrawable(getResources(), bg);
        tiles.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mLayout.setBackground(tiles);
        mBoard = findViewById(R.id.board);
        Button hints = findViewById(R.id.tips);
        Bundle extras = getIntent().getExtras();
        // x and y give the grid size, and isBoss chooses between boss rewards and level data;
        // moves and timer hold the limits.
        if (extras != null) {
            gridWidth = extras.getInt("x");
            gridHeight = extras.getInt("y");
            mIsBoss = extras.getBoolean("isBoss");
            if (mIsBoss) {
                mXP = extras.getInt("xp");
                mCircuits = extras.getInt("circuits");
                mBossID = extras.getInt("bossID");
            } else {
                mNextLevelRef = extras.getInt("levelRef");
                mIsEasy = extras.getBoolean("isEasy");
            }
            mOptMovesLeftStartingValue = extras.getInt("moves");
            mTimerStartingValue = extras.getInt("timer");
        } else {
            // Starting without extras stops with an Error, since every later step depends on them.
            throw new Error("Extra was null to start the new on top activity");
        }

        hints.setText(OtherUtilityFunctions.getStringID(this, "instructions_button"));
        hints.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage(OtherUtilityFunctions.getStringID(this, "taquin_id_1"))
                .setNeutralButton(OtherUtilityFunctions.getStringID(this, "understood"), (dialog, which) -> {
                })
                .setCancelable(false)
                .show());
        this.startGame();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown thread so it does not tick after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the rules flag from the extras again, relying on the null check made in onCreate.
     */
    public void startGame() {
        Bundle extras = getIntent().getExtras();
        mOptMovesLeft = mOptMovesLeftStartingValue;
        if (mTimer != null) {
            mTimer.cancel();
        }
        boolean rules = extras.getBoolean("rules");

        if (mTimerStartingValue == -1){
            // Timer disabled -> game should be directly created
            this.createGame();
        }
        else {
            // Timer enabled -> game should only be created once the user taps the button
            mBoard.setVisibility(View.GONE);
            // The counters stay hidden until createGame shows them through startMoveCounter and
            // startTimer.
            findViewById(R.id.timer_group).setVisibility(View.GONE);
            if (mOptMovesLeftStartingValue != -1)
                findViewById(R.id.moves_group).setVisibility(View.GONE);
        }



        // rules requested or timer enabled, display indication
        if (rules || mTimerStartingValue != -1) {
            // Only the two branches with a countdown give a go button that creates the game; the
            // others just explain, because the game was already created above.
            PrefabDialog alertBuilder = new PrefabDialog(this);
            alertBuilder.setCancelable(false);
            if (mOptMovesLeft == -1 && mTimerStartingValue == -1) {
                // No constraints
                alertBuilder.setText(OtherUtilityFunctions.getStringID(this, "taquin_id_1"));
                alertBuilder.setPositiveButton(OtherUtilityFunctions.getStringID(this, "understood"));
            }
            else if (mTimerStartingValue == -1){
                // No timer, only moves
                alertBuilder.setText(OtherUtilityFunctions.getStringID(this, "taquin_id_3"));
                alertBuilder.setPositiveButton(OtherUtilityFunctions.getStringID(this, "understood"));
            }
            else if (mOptMovesLeft == -1) {
                // No moves, only timer
                alertBuilder.setText(OtherUtilityFunctions.getStringID(this, "taquin_id_4"));
                alertBuilder.setPositiveButton(OtherUtilityFunctions.getStringID(this, "go"),
                        view -> {
                            this.createGame();
                        });
            }
            else {
                // Both moves and timer
                alertBuilder.setText(OtherUtilityFunctions.getStringID(this, "taquin_id_5"));
                alertBuilder.setPositiveButton(OtherUtilityFunctions.getStringID(this, "go"),
                        view -> {
                            this.createGame();
                        });
            }

            alertBuilder.show();
        }
    }

    /**
     * With no move limit, mMovesCounter stays unset, and moved never reads it because
     * mOptMovesLeft stays -1.
     */
    private void startMoveCounter() {
        // Init the move group (the counter and the associated icons)
        if (mOptMovesLeftStartingValue != -1){
            findViewById(R.id.moves_group).setVisibility(View.VISIBLE);
            mMovesCounter = findViewById(R.id.moves_text);
            mMovesCounter.setText(mOptMovesLeft + "");

        }
    }

    private void startTimer() {
        if (mTimerStartingValue != -1) {
            mCurrentTimerValue = mTimerStartingValue;
            findViewById(R.id.timer_group).setVisibility(View.VISIBLE);
            mTimerCounter = findViewById(R.id.timer_text);
            // Posted to run later on the UI thread, where it reads the board's width.
            mBoard.post(() -> {
                // Magic number !
                mTimerCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mBoard.getWidth() / 0.96f) * 24f / 360f);
            });
            mTimerCounter.setText(mCurrentTimerValue + "");
            mTimer = new Timer();
            // The first tick comes after one second and the rest follow every second. Each tick
            // decrements on the Timer thread, updates the text on the UI thread and ends the round
            // at 0, so a 60 s countdown loses on its 60th tick.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCurrentTimerValue--;
                    runOnUiThread(() -> {
                        mTimerCounter.setText((mCurrentTimerValue + ""));
                    });
                    if (mCurrentTimerValue == 0) {
                        mTimer.cancel();
                        gameLost();
                    }
                }
            }, 1000, 1000);
        }
    }

    private void createGame() {
        mBoard.setVisibility(View.VISIBLE);
        // Deals a freshly shuffled game and shows it without a slide. The counters start only now,
        // so a round waiting behind the go button does not count down.
        mGame = new MainGame(gridHeight, gridWidth);
        mBoard.initiateBoard(mGame.getBoard(), mGame.get_i(mGame.getPos()), mGame.get_j(mGame.getPos()), true);
        startMoveCounter();
        startTimer();
        mBoard.invalidate();
    }

}
