/*
 * Records which game is running, who is speaking and when it started, so callers can decide
 * whether a sound should play again.
 */
package xyz.aldelix.longestgameever2.Games;

import xyz.aldelix.longestgameever2.Games.LoadGames.Game;

public class CurrentGame {

    private static final int TIME_BEFORE_REPLAYING_SOUND = 30_000;

    private final Game mGame;
    private final String mSpeaker;
    private final long mStarted;

    public CurrentGame(Game game, String speaker) {
        this(game, speaker, System.currentTimeMillis());
    }

    public CurrentGame(Game game, String speaker, long started) {
        mGame = game;
        mSpeaker = speaker;
        mStarted = started;
    }

    public Game getGame() {
        return mGame;
    }

    public String getSpeaker() {
        return mSpeaker;
    }

    public long getStartedTime() {
        return mStarted;
    }

    public boolean playSoundNeeded(String newSpeaker) {
        // True when the speaker changes or more than 30 s passed since the start, e.g. same
        // speaker, started at 0, checked at 30,001 ms gives true; a null newSpeaker throws.
        return !newSpeaker.equals(mSpeaker) || System.currentTimeMillis() > mStarted + TIME_BEFORE_REPLAYING_SOUND;
    }
}
