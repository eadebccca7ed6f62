/*
 * Holds a single PermissionHandler reference. It is null until setPermissionHandler stores one,
 * and each later call replaces it.
 */
package xyz.aldelix.longestgameever2.home;

import xyz.aldelix.longestgameever2.Games.LoadGames.PermissionHandler;

public class TempGameState {
    private PermissionHandler mPermissionHandler;

    public PermissionHandler getPermissionHandler() {
        return mPermissionHandler;
    }

    public void setPermissionHandler(PermissionHandler perm) {
        this.mPermissionHandler = perm;
    }
}
