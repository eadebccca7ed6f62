/*
 * Hosts the simple bubble boss levels. onCreate reads the level type from the intent sent by
 * BossManager.startFight, builds the matching Game, gives it the text, args and this activity, and
 * starts it. The game ends through onCompleteGame, which returns xp, circuits and bossID as the
 * activity result. The game may call setBackPressedToResetChoice so that the back button offers a
 * restart, and it can use getSavedValues and saveValues to keep per-boss values in the game state.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.ClickButton;
import xyz.aldelix.longestgameever2.Games.LoadGames.ClickInterval;
import xyz.aldelix.longestgameever2.Games.LoadGames.FlyingStuff;
import xyz.aldelix.longestgameever2.Games.LoadGames.Game;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoreOrLess;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoveGPS;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoveToCoordinates;
import xyz.aldelix.longestgameever2.Games.LoadGames.MultipleButtons;
import xyz.aldelix.longestgameever2.Games.LoadGames.Question;
import xyz.aldelix.longestgameever2.Games.LoadGames.Simon;
import xyz.aldelix.longestgameever2.Games.LoadGames.SpecificConditions;
import xyz.aldelix.longestgameever2.Games.LoadGames.Wait;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.AdsManager;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

public class SimpleGamesActivity extends TLGEActivity {
    private int mXP;
    private int mCircuits;
    private int mBossID;
    /**
     * Per-boss values of the running game, loaded from the game state in onCreate and written back
     * by saveValues.
     */
    private Object mSavedValues;

    /**
     * Level types handled by this activity.
     */
    public static final Set<String> TYPE_OF_LEVEL_CONTAINED =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("multiplebuttons", "question", "wait", "moreorless",
                    "click", "move", "flyingstuff", "movetocoordinates", "specificconditions", "clickinterval", "clickInterval"
            , "simon")));
    private String mText;
    /**
     * When true, back offers restart as well as quit and cancel; onCreate resets it to false.
     */
    private boolean mRestartOption = false;

    private String mArgs;
    private Game mCurrentGame;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GameManager.isInit()) { // Re-init
            Home.restartGame(this);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.simple_games_boss);

        View bubbleLayout = findViewById(R.id.main_layout);
        TextView mainText = (TextView) findViewById(R.id.main_text);

        // Tile a scaled background image
        int screenHeight = OtherUtilityFunctions.getScreenHeight(this);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        // The background is scaled to screenHeight / 16 by screenHeight and tiled both ways; for
        // example, a 1920 px screen gives a 120 x 1920 tile.
        b = Bitmap.createScaledBitmap(b, screenHeight / 16, screenHeight, false);
        BitmapDrawable d = new BitmapDrawable(getResources(), b);
        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bubbleLayout.setBackground(d);

        // Text size is 4.166% of screen width, so about 45 px on a 1080 px screen;
        // LinkMovementMethod makes links in the text clickable.
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, OtherUtilityFunctions.getScreenWidth(this) * 0.04166f);
        mainText.setMovementMethod(LinkMovementMethod.getInstance());
        AdsManager adsManager = GameManager.getInstance().getGameState().getAdsManager();
        boolean hasAds = adsManager.hasAds();
        // Margins are set whether or not ads are shown, but the ad is loaded only when they are.
        setAdMargins(hasAds);
        if (hasAds) {
            adsManager.loadAndSetAdsOnView((AdView) findViewById(R.id.adView1));
        }

        Bundle extras = getIntent().getExtras();
        // Every field below comes from these extras, so a launch without extras ends with an
        // Error.
        if (extras == null) {
            throw new Error("Extra was null to start the new on top activity");
        }
        mXP = extras.getInt("xp");
        mCircuits = extras.getInt("circuits");
        mBossID = extras.getInt("bossID");
        // Looked up by boss ID, so the game can read back what saveValues last stored for this
        // boss.
        mSavedValues = GameManager.getInstance().getGameState().getSave(mBossID);
        String typeOfLevel = extras.getString("type_of_level");
        mText = extras.getString("text");
        // A null text becomes an empty string before it reaches the game.
        if (mText == null) {
            mText = "";
        }
        mArgs = extras.getString("args");
        mRestartOption = false;

        // The type is lowercased before matching, and an unknown type throws
        // IllegalArgumentException.
        switch (typeOfLevel.toLowerCase(Locale.FRANCE)) {
            case "moreorless":
                mCurrentGame = new MoreOrLess();
                break;

            case "multiplebuttons":
                mCurrentGame = new MultipleButtons();
                break;

            case "question":
                mCurrentGame = new Question();
                break;

            case "wait":
                mCurrentGame = new Wait();
                break;

            case "click":
                mCurrentGame = new ClickButton();
                break;

            case "move":
                mCurrentGame = new MoveGPS();
                break;

            case "flyingstuff":
                mCurrentGame = new FlyingStuff();
                break;

            case "movetocoordinates":
                mCurrentGame = new MoveToCoordinates();
                break;

            case "specificconditions":
                mCurrentGame = new SpecificConditions();
                break;

            case "clickInterval":
            case "clickinterval":
                mCurrentGame = new ClickInterval();
                break;

            case "simon":
                mCurrentGame = new Simon();
                break;

            default:
                throw new IllegalArgumentException("The type: " + typeOfLevel + " doesn't exist/not a simple bubble boss type of level.");
        }

        // Args are set before startGame, and the game gets this activity as its host.
        mCurrentGame.setBossGameArgs(mText, mArgs, this);
        mCurrentGame.startGame();
    }

    /**
     * Ends the game, then returns xp, circuits and bossID with RESULT_OK on success or
     * RESULT_CANCELED otherwise; both quit buttons of the back dialog call it with false.
     */
    public void onCompleteGame(boolean success) {
        mCurrentGame.onGameEnd();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("xp", mXP);
        returnIntent.putExtra("circuits", mCircuits);
        returnIntent.putExtra("bossID", mBossID);
        if (success) {
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED, returnIntent);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Default mode asks only to confirm exit, and confirming counts as a failed fight.
        if (!mRestartOption) {
            PrefabDialog prefabDialog = new PrefabDialog(this);
            prefabDialog.setText(OtherUtilityFunctions.getStringID(this, "exit_confirmation"));
            prefabDialog.setPositiveButton(v -> onCompleteGame(false));
            prefabDialog.setNegativeButton();
            prefabDialog.show();
        } else {
            // Restart mode offers quit, cancel, or restarting the same game in place.
            PrefabDialog prefabDialog = new PrefabDialog(this);
            prefabDialog.setText(OtherUtilityFunctions.getStringID(this, "game_paused") + OtherUtilityFunctions.getStringID(this, "restart_or_quit"));
            prefabDialog.setPositiveButton(OtherUtilityFunctions.getStringID(this, "yes"), v -> onCompleteGame(false));
            prefabDialog.setNegativeButton(OtherUtilityFunctions.getStringID(this, "annuler"), null);
            PrefabButton restartButton = new PrefabButton(this);
            restartButton.setOnClickListener(v -> {
                // Clears the bubble back to only the main text view, removing views the game
                // added, then ends and restarts the game and closes the dialog.
                View bubbleTextView = findViewById(R.id.main_text);
                LinearLayout bubbleLinearLayout = (LinearLayout) findViewById(R.id.bubble);
                bubbleLinearLayout.removeAllViews();
                bubbleLinearLayout.addView(bubbleTextView);
                mCurrentGame.onGameEnd();
                mCurrentGame.startGame();
                prefabDialog.dismiss();
            });
            restartButton.setLayoutParams(new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            restartButton.setText(OtherUtilityFunctions.getStringID(this, "restart"));
            prefabDialog.addViewBottom(restartButton);
            prefabDialog.show();
        }
    }

    public void setAdMargins(boolean hasAds) {
        if(hasAds) {
            // With ads, the dialog's bottom margin equals the ad height and the ad container is
            // pulled up by the same amount with a negative top margin; without ads, a 10 dp margin
            // is used.
            int bottomMarginDpOfDialog = AdsManager.getAdViewHeightInPx(this);
            ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams) findViewById(R.id.dialog_layout).getLayoutParams();
            lp.bottomMargin = bottomMarginDpOfDialog;

            lp =  (ViewGroup.MarginLayoutParams) findViewById(R.id.ad).getLayoutParams();
            lp.topMargin = -bottomMarginDpOfDialog;
        } else {
            int bottomMarginDpOfDialog = ViewUtilityFunctions.convertDpToPx(this, 10f);
            ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams) findViewById(R.id.dialog_layout).getLayoutParams();
            lp.bottomMargin = bottomMarginDpOfDialog;
        }
    }

    public void setBackPressedToResetChoice() {
        mRestartOption = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to Home's shared handler after the default handling.
        Home.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each ACTION_DOWN anywhere in the activity counts as one click for achievements when the
        // game state exists, and every event is still passed on.
        if (GameManager.getInstance().isGameStateDefined() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            GameManager.getInstance().getGameState().getAchievementManager().addClick();
        }
        return super.dispatchTouchEvent(ev);
    }

    public Object getSavedValues() {
        return mSavedValues;
    }

    /**
     * Keeps the values here and also stores them in the game state under this boss ID.
     */
    public void saveValues(Object savedValues) {
        mSavedValues = savedValues;
        GameManager.getInstance().getGameState().updateBossSavedValues(mSavedValues, mBossID);
    }
}
