/*
 * Keeps the game-wide state in one instance created when the class loads, beside static flags for
 * the language, the Play Games scope, whether the game is initialised and whether a boss is open.
 * init stores Home's GameState and sets the initialised flag. setGameDetroyed clears that flag
 * once the GameState's activity is destroyed, so isInit tells callers to run init again. Screens
 * register Runnables for pause and resume, and setGameOnPause records the new state and then runs
 * the matching list. The boss flag changes only under the class lock, in startNewBoss and
 * finishBoss.
 */
package xyz.aldelix.longestgameever2;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.aldelix.longestgameever2.home.GameState;

/**
 * Game-wide singleton: the GameState of Home, the language, the Play Games scope, the open boss
 * and the pause/resume callbacks. The instance exists before init, so getInstance() is never null.
 */
public class GameManager {

    public enum Language {ENGLISH, FRENCH, SPANISH}

    // Set by StartupActivity before Home starts; Home restarts the game when it is false.
    public static boolean ON_CREATE_FIRST_TIME_HOME = false;

    public static final GameManager instance = new GameManager();

    /**
     * Static, so it outlives a destroyed Home; only init sets it and only setGameDetroyed clears
     * it.
     */
    private static boolean sInit = false;
    private static Language sLanguage = Language.ENGLISH;
    private static boolean sGameScopeConnected = false;
    /**
     * Read and written only in the synchronized startNewBoss and finishBoss, so the check and the
     * set share one lock.
     */
    private static boolean sBossOpen = false;

    /**
     * Null until init; isGameStateDefined tests exactly this.
     */
    private GameState mGameState = null;
    private boolean mGameOnPause = false;
    // Copy-on-write: a callback may remove itself while the list runs, or be added from a Timer
    // thread.
    private final List<Runnable> mCallbacksOnResume = new CopyOnWriteArrayList<>();
    private final List<Runnable> mCallbacksOnPause = new CopyOnWriteArrayList<>();

    private GameManager() {
    }

    public static GameManager getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier GameState, so a call after setGameDetroyed restarts the game with the
     * new one.
     */
    public static void init(GameState gameState) {
        instance.mGameState = gameState;
        sInit = true;
    }

    public static boolean isInit() {
        return sInit;
    }

    /**
     * Takes the "language" preference: "English", "français", "español", or "default" for the
     * device's language (English when it is neither French nor Spanish).
     */
    public static void setLanguage(String language) {
        // A null preference throws NullPointerException here, as any switch on a null String does;
        // every string other than the three names, not only "default", goes to the default branch.
        switch (language) {
            case "English":
                sLanguage = Language.ENGLISH;
                break;
            case "français":
                sLanguage = Language.FRENCH;
                break;
            case "español":
                sLanguage = Language.SPANISH;
                break;
            default:
                // Only the language part of the locale counts: fr_CA gives FRENCH, es_MX gives
                // SPANISH, de_DE gives ENGLISH.
                String device = Locale.getDefault().getLanguage();
                if (device.equals("fr")) sLanguage = Language.FRENCH;
                else if (device.equals("es")) sLanguage = Language.SPANISH;
                else sLanguage = Language.ENGLISH;
        }
    }

    public static Language getLanguage() {
        return sLanguage;
    }

    // "ENGLISH", "FRENCH" or "SPANISH"
    public static String getLanguageFullCapitalizedString() {
        return sLanguage.name();
    }

    // "en", "fr" or "es"
    public static String getLanguageShortString() {
        switch (sLanguage) {
            case FRENCH:
                return "fr";
            case SPANISH:
                return "es";
            default:
                return "en";
        }
    }

    // "EN", "FR" or "ES"
    public static String getLanguageShortCapitalizedString() {
        // Locale.ROOT keeps the upper-casing independent of the device's locale.
        return getLanguageShortString().toUpperCase(Locale.ROOT);
    }

    public static void setGameScopeConnected(boolean connected) {
        sGameScopeConnected = connected;
    }

    // The Games clients need the scope and a signed-in account.
    public static boolean hasGameScope(Context context) {
        return sGameScopeConnected && GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Returns false while a boss is open, otherwise marks one open until finishBoss().
     */
    public static synchronized boolean startNewBoss() {
        if (sBossOpen) return false;
        sBossOpen = true;
        return true;
    }

    public static synchronized void finishBoss() {
        sBossOpen = false;
    }

    public GameState getGameState() {
        return mGameState;
    }

    public boolean isGameStateDefined() {
        return mGameState != null;
    }

    public void registerCallbackOnResume(Runnable runnable) {
        mCallbacksOnResume.add(runnable);
    }

    public void removeCallbackOnResume(Runnable runnable) {
        mCallbacksOnResume.remove(runnable);
    }

    public void registerCallbackOnPause(Runnable runnable) {
        mCallbacksOnPause.add(runnable);
    }

    public void removeCallbackOnPause(Runnable runnable) {
        mCallbacksOnPause.remove(runnable);
    }

    /**
     * Runs the pause callbacks (true) or the resume callbacks (false), in registration order.
     */
    public void setGameOnPause(boolean onPause) {
        // Set before the callbacks run, so a callback that calls isGameOnPause already sees the
        // new state.
        mGameOnPause = onPause;
        // The copy-on-write iterator walks a snapshot: a callback added during the loop waits for
        // the next call, and one removed during it still runs in this pass if it was not reached
        // yet.
        for (Runnable runnable : onPause ? mCallbacksOnPause : mCallbacksOnResume) {
            runnable.run();
        }
    }

    public boolean isGameOnPause() {
        return mGameOnPause;
    }

    /**
     * Called when any game activity is destroyed, mini-games included. The GameState is kept;
     * only when Home itself (the GameState's activity) is gone the game counts as not initialised,
     * so the next resume restarts it.
     */
    public void setGameDetroyed() {
        // Only an Activity context is checked; isDestroyed tells Home being gone apart from a
        // mini-game activity closing while Home lives.
        if (mGameState != null && mGameState.getContext() instanceof Activity
                && ((Activity) mGameState.getContext()).isDestroyed()) {
            sInit = false;
        }
    }
}
