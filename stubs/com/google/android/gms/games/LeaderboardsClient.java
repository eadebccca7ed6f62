// Stand-in for Play Games' LeaderboardsClient: scores are accepted and go nowhere.
package com.google.android.gms.games;

public class LeaderboardsClient {

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score, String scoreTag) {
    }
}
