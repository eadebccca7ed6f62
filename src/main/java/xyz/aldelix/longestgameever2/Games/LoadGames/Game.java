/*
 * Base for level and boss mini-games: a subclass implements startGame using the evaluated text,
 * args and root view, and calls onLevelComplete when won. One of the two setters must run before
 * startGame: setBossGameArgs ties the game to a SimpleGamesActivity, and setLevelGameArgs ties it
 * to a root view and next level ref. mIsBoss selects which set getActivity, getRootView and
 * onLevelComplete use. setTextForMainText may start a vibration loop whose callbacks are
 * registered with GameManager; onGameEnd unregisters and stops it.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.GamePlayFragment;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.VibrateHandler;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.bosses.SimpleGamesActivity;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.home.Pair;

public abstract class Game {
    private String mText;
    private String mArgs;
    private boolean mIsBoss;
    private SimpleGamesActivity mActivity;
    private View mRootView;
    private int mNextRef;
    private boolean mIsEasy;
    private boolean mOnAppLoad;

    //if isVibrating, to make sure to stop vibration when the game is stopped the runnable is stored
    private boolean mIsVibrating = false;
    private Runnable mRunnableResumeVibrating = null;
    private Runnable mRunnablePauseVibrating = null;

    public void setBossGameArgs(String text, String gameArgs, SimpleGamesActivity context) {
        // Text and args are joined so evalText handles both in one pass and then split apart
        // again; with empty args, "text#####" splits into one element because split drops trailing
        // empty strings, so mArgs becomes "".
        String fullText = text + "#####" + gameArgs;
        fullText = UtilityFunctions.evalText(fullText, context);
        String[] textAndArgs = fullText.split("#####");
        mText = textAndArgs[0];
        mArgs = textAndArgs.length > 1 ? textAndArgs[1] : "";
        mActivity = context;
        mIsBoss = true;
    }

    public void setLevelGameArgs(View rootView, String text, String gameArgs, int nextRef, boolean isEasy, boolean onAppLoad) {
        GameState gameState = GameManager.getInstance().getGameState();
        String fullText = text + "#####" + gameArgs;
        // Unlike the boss path, evaluation here also receives whether the player is at the max
        // level and whether the level is being restored on app load.
        fullText = UtilityFunctions.evalText(fullText, rootView.getContext(), gameState.isMaxLevel(), onAppLoad);
        String[] textAndArgs = fullText.split("#####");
        mRootView = rootView;
        mText = textAndArgs[0];
        mArgs = textAndArgs.length > 1 ? textAndArgs[1] : "";
        mNextRef = nextRef;
        mIsEasy = isEasy;
        mOnAppLoad = onAppLoad;
        mIsBoss = false;
        // Nulled so getSimpleGameActivity returns null for level games.
        mActivity = null;
    }

    public void onLevelComplete() { //call the next level for level and call onCompleteGame

        // Posted to the UI thread so this can be called from any thread.
        getActivity().runOnUiThread(() -> {
            if (mIsBoss) {
                mActivity.onCompleteGame(true);
            } else {
                LevelLoader.loadLevelRefWithAnimation(mNextRef, mIsEasy, mRootView);
            }
        });
    }

    public void onGameEnd() { //here to remove/stop all system element like vibrations
        stopVibrating();
    }

    private void stopVibrating() {
        if (mIsVibrating) {
            GameManager.getInstance().removeCallbackOnResume(mRunnableResumeVibrating);
            GameManager.getInstance().removeCallbackOnPause(mRunnablePauseVibrating);
            // Running the pause callback cancels the vibrator and interrupts the loop thread now,
            // not only on the next app pause.
            mRunnablePauseVibrating.run();
        }
    }

    public void setTextForMainText(String text, TextView textMainText, int width) {
        if (VibrateHandler.hasVibrations(text)) {
            Pair<String, Pair<Runnable, Vibrator>> vibrateLoop = VibrateHandler.getVibrateEffect(text);
            text = vibrateLoop.getLeft();
            Runnable runnableVibrateLoop = vibrateLoop.getRight().getLeft();
            startVibrating(vibrateLoop.getRight().getRight(), runnableVibrateLoop);
        }
        ViewUtilityFunctions.setTextHTML(textMainText, text, width);
    }

    public void removeResetButton() {
        // Requires the GameState context to be the Home activity and pager page 2 to be a
        // GamePlayFragment; otherwise the casts throw ClassCastException.
        if (!isBoss())
            ((GamePlayFragment) ((Home) GameManager.getInstance().getGameState().getContext()).getPagerAdapter().getItem(2)).hideResetLevelButton();
    }

    // starts the vibration loop and keeps it paused/resumed with the app
    private void startVibrating(Vibrator vibrator, Runnable runnable) {
        // A previous loop is unregistered and stopped before the new one starts.
        stopVibrating();
        // The one-element array lets both lambdas share and replace the current Thread, because
        // captured locals must be effectively final. Each resume creates a new Thread because a
        // finished Thread cannot be started again.
        final Thread[] thread = {null};
        mRunnableResumeVibrating = () -> {
            thread[0] = new Thread(runnable);
            thread[0].start();
        };
        // Run once now so vibration starts immediately; the registered copy restarts it on every
        // app resume.
        mRunnableResumeVibrating.run();
        GameManager.getInstance().registerCallbackOnResume(mRunnableResumeVibrating);
        mRunnablePauseVibrating = () -> {
            vibrator.cancel();
            // Only a thread that is still running is interrupted.
            if (thread[0] != null && thread[0].isAlive())
                thread[0].interrupt();
            VibrateHandler.cancelVibrations();
        };
        GameManager.getInstance().registerCallbackOnPause(mRunnablePauseVibrating);

        mIsVibrating = true;
    }

    public String getText() {
        return mText;
    }

    public String getArgs() {
        return mArgs;
    }

    public boolean isBoss() {
        return mIsBoss;
    }

    public SimpleGamesActivity getSimpleGameActivity() {
        return mActivity;
    }

    public Activity getActivity() {
        // Level games derive the activity from the root view's context.
        return mIsBoss ? mActivity : ViewUtilityFunctions.getActivity(mRootView.getContext());
    }

    public View getRootView() {
        // Bosses look up main_layout on their activity on each call instead of storing a view.
        return mIsBoss ? getActivity().findViewById(R.id.main_layout) : mRootView;
    }

    public int getNextRef() {
        return mNextRef;
    }

    public boolean isEasy() {
        return mIsEasy;
    }

    public boolean isOnAppLoad() {
        return mOnAppLoad;
    }

    public abstract void startGame();

    /**
     * Builds a button that passes false to setGameDifficultyMode and reloads from level ref 1 with
     * isEasy false; the caller supplies the dialog it is added to.
     */
    public static void addGoToHardLevelsButton(ViewGroup dialog, View rootView, GameState gameState) {
        PrefabButton goToHardLevelButton = new PrefabButton(rootView.getContext());
        goToHardLevelButton.setOnClickListener(v -> {
            gameState.setGameDifficultyMode(false);
            LevelLoader.loadLevelRefWithAnimation(1, false, rootView);
        });
        goToHardLevelButton.setText(OtherUtilityFunctions.getStringID(rootView.getContext(), "button_go_to_hard_mode"));
        dialog.addView(goToHardLevelButton);
    }
}
