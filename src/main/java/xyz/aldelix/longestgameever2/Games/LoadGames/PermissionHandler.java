package xyz.aldelix.longestgameever2.Games.LoadGames;

/**
 * Subclasses supply the action run once a requested permission is granted.
 */
public abstract class PermissionHandler {
    public final static int GPS_PERMISSIONS = 1001;
    public final static int PEDOMETER_PERMISSIONS = 1002;

    /**
     * Called when the permission is granted.
     */
    public abstract void permissionGranted();
}
