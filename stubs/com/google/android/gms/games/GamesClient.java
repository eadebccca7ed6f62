// Stand-in for Play Games' GamesClient: shows no popups.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setViewForPopups(View gamesContentView) {
    }
}
