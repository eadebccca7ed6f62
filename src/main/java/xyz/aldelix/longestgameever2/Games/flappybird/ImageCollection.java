package xyz.aldelix.longestgameever2.Games.flappybird;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

/**
 * One instance is passed to GameView, which draws every frame from these bitmaps.
 */
public class ImageCollection {
    private final Bitmap mBackground;
    private final Bitmap mGround;
    private final Bitmap mObstacle;
    private final List<Bitmap> mBird;

    /**
     * ImageCollection is a storage for all images that are needed by GameView.
     *
     * @param mBackground Background of the game
     * @param mGround Floor of the game
     * @param mObstacle Obstacle of the game
     * @param mBird Bird of the game
     */
    public ImageCollection(Bitmap mBackground,
                           Bitmap mGround,
                           Bitmap mObstacle,
                           List<Bitmap> mBird) {
        this.mBackground = mBackground;
        this.mGround = mGround;
        this.mObstacle = mObstacle;
        // This is a read-only view of the caller's list. With one bitmap the bird is drawn static;
        // with more, GameView animates through the first three.
        this.mBird = Collections.unmodifiableList(mBird);
    }

    public Bitmap getBackground() {
        return mBackground;
    }

    public Bitmap getGround() {
        return mGround;
    }

    public Bitmap getObstacle() {
        return mObstacle;
    }

    public List<Bitmap> getBird() {
        return mBird;
    }
}
