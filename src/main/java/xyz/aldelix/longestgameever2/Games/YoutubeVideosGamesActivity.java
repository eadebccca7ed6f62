/*
 * Hosts a fullscreen boss game played on YouTube videos: onCreate reads the reward values and the
 * level type from the intent extras, builds the matching game object and starts it. The game hands
 * its player back through setYoutubePlayer and ends through onCompleteGame, which returns the
 * stored xp, circuits and boss id to the caller, with OK on a win and CANCELED otherwise. The back
 * button first leaves player fullscreen, otherwise asks before quitting, which counts as a loss.
 */
package xyz.aldelix.longestgameever2.Games;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.YouTubeQuestion;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

/**
 * Fullscreen activity running the boss games that are played on YouTube videos.
 */
public class YoutubeVideosGamesActivity extends TLGEActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Level types this activity runs; the switch in onCreate accepts exactly the one listed here.
     */
    public static final Set<String> TYPE_OF_LEVEL_CONTAINED;
    static {
        Set<String> tempSet = new HashSet<>(
                Arrays.asList(
                        "youtubequestiongame"
                ));
        TYPE_OF_LEVEL_CONTAINED = Collections.unmodifiableSet(tempSet);
    }

    private YouTubePlayer mPlayer;
    private boolean isFullScreen = false;
    private int mXP;
    private int mCircuits;
    private int mBossID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.simple_games_boss);

        Bundle extras = getIntent().getExtras();
        // All game data comes through the extras, so without them the activity stops with an
        // Error.
        if(extras == null) {
            throw new Error("Extra was null to start the new on top activity");
        }

        // Bundle.getInt returns 0 for a missing key, so absent rewards come back as 0.
        mXP = extras.getInt("xp");
        mCircuits = extras.getInt("circuits");
        mBossID = extras.getInt("bossID");

        String typeOfLevel = extras.getString("type_of_level");
        String text = extras.getString("text");
        String args = extras.getString("args");

        YouTubeQuestion bossGame;

        // A null type throws in the switch; any type other than the listed one throws
        // IllegalArgumentException.
        switch (typeOfLevel) {
            case "youtubequestiongame":
                bossGame = new YouTubeQuestion();
                break;
            default:
                throw new IllegalArgumentException("The type : " + typeOfLevel + " doesn't exist/not a boss type of level.");
        }
        // The game gets this activity before its arguments are set and it starts.
        bossGame.setYouTubeActivity(this);
        bossGame.setBossGameArgs(text, args, null);
        bossGame.startGame();
    }

    public void onCompleteGame(boolean win) {
        Intent data = new Intent();
        data.putExtra("xp", mXP);
        data.putExtra("circuits", mCircuits);
        data.putExtra("bossID", mBossID);

        // The reward extras are sent back on both outcomes; only the result code tells a win from
        // a loss.
        if (win) {
            setResult(RESULT_OK, data);
        } else{
            setResult(RESULT_CANCELED, data);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // isFullScreen is kept current by the listener set in setYoutubePlayer.
        if (mPlayer != null && isFullScreen) {
            mPlayer.setFullscreen(false);
        } else {
            final PrefabDialog dialog = new PrefabDialog(this);
            dialog.setText(OtherUtilityFunctions.getStringID(this, "exit_confirmation"));
            dialog.setPositiveButton(v -> onCompleteGame(false));
            dialog.setNegativeButton();

            dialog.show();

        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {}

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {}

    public void setYoutubePlayer(YouTubePlayer youTubePlayer) {
        // Only the first player is kept and gets the fullscreen listener; later calls change
        // nothing.
        if (mPlayer == null) {
            mPlayer = youTubePlayer;
            youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    isFullScreen = b;
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch-down counts a click for achievements once a game state exists; every event is
        // still dispatched normally.
        if (GameManager.getInstance().isGameStateDefined() &&
                ev.getAction() == MotionEvent.ACTION_DOWN) {
            GameManager.getInstance().getGameState().getAchievementManager().addClick();
        }
        return super.dispatchTouchEvent(ev);
    }
}
