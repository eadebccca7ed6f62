package xyz.aldelix.longestgameever2.Games.flappybird;

import android.content.Context;
import android.media.SoundPool;

import java.util.LinkedList;
import java.util.List;

import xyz.aldelix.longestgameever2.R;

/**
 * Pipes are kept in pairs, bottom then top, ordered left to right. The pairing and order matter
 * because this class reads index 1 as the top pipe, removes two at a time, and spawns after
 * getLast().
 */
public class GameState {
    private final SoundPool mSoundPool;
    private final Context mContext;
    private final Bird mBird;
    private final LinkedList<Obstacle> mObstacles;
    private final LinkedList<Ground> mGrounds;
    private int mScore;
    private final int mSoundTing;
    private final int mSoundBoum;
    private final int mSpaceBetweenObstaclesY;
    /**
     * GameState is managing the game triggering the nextTick to all GameObjects and synchronize all the actions inside the game.
     *
     * @param soundPool SoundPool shared with the GameView
     * @param context Context used to load the sounds
     * @param lives Start lives of the Bird
     * @param birdHeight Height of the bird
     * @param groundWidth Width of the floor
     * @param groundHeight Height of the floor
     * @param gravity Gravity applied to the bird
     * @param spaceBetweenObstacleY Vertical gap between obstacles, in percent
     */
    public GameState(SoundPool soundPool,
                     Context context,
                     int lives,
                     float birdHeight,
                     float groundWidth,
                     float groundHeight,
                     int gravity,
                     int spaceBetweenObstacleY) {
        mContext = context;

        mSoundPool = soundPool;
        mSoundTing = mSoundPool.load(context, R.raw.flappybird_ting,1);
        mSoundBoum = mSoundPool.load(context, R.raw.flappybird_boum,1);

        mBird = new Bird((birdHeight/2)*0.58f, 2,7, lives, gravity);         // Init Bird
        mObstacles = Obstacle.createFirstObstacles(spaceBetweenObstacleY); // Init Obstacles
        mGrounds = Ground.createGround(groundHeight, groundWidth); // Init floor
        mSpaceBetweenObstaclesY = spaceBetweenObstacleY;

        mScore = 0;
    }

    /**
     * Move all objects one tick further by using the deltaTimeInMs.
     * @param wasAButtonHit Boolean if the user clicked
     * @param deltaTimeInMs Time between start of last tick and start of this tick
     */
    public void next(boolean wasAButtonHit, int deltaTimeInMs){
        if(wasAButtonHit) {
            mBird.onClick();
        }

        // The bird still moves when dead, so it keeps falling while pipes and ground freeze.
        mBird.nextTick(deltaTimeInMs);

        if(!mBird.isDead()){
            for (Obstacle obstacle :
                    mObstacles) {
                obstacle.nextTick(deltaTimeInMs);
            }

            for(Ground ground : mGrounds){
                ground.nextTick(deltaTimeInMs);
            }

            // A tile whose right edge has left the screen is moved to the end of the strip, so the
            // number of tiles stays the same.
            if(mGrounds.getFirst().getRightBoundary() <= 0){
                mGrounds.removeFirst();
                Ground.addGround(mGrounds);
            }

            Obstacle obstacleTest = mObstacles.getFirst();


            // A pair is dropped only after it is a further pipe width past the left edge.
            if(obstacleTest.getRightBoundary() + obstacleTest.getWidth() <= 0){
                removeFirstAndAddNew();
                obstacleTest = mObstacles.getFirst();
            }

            // Index 1 is the top pipe of the nearest pair. Only that pair is checked for
            // collisions.
            Obstacle otherObstacleTest = mObstacles.get(1);

            if(mBird.collides(obstacleTest) || mBird.collides(otherObstacleTest) || mBird.getTopBoundary() > 14f || mBird.getBottomBoundary() <= 0f){
                mBird.onHit();
                mSoundPool.play(mSoundBoum, 1,1,0,0,1);

                if(!mBird.isDead()) {
                    // Still alive: put the bird back in the middle and continue
                    mBird.setY(7);

                    // A pair the bird has already passed is dropped, so the check below looks at
                    // the next one.
                    if (obstacleTest.isPassed()) {
                        removeFirstAndAddNew();
                        obstacleTest = mObstacles.getFirst();
                    }

                    // If the nearest pair is on screen (x < 10), every pipe moves 5 units right
                    // together. This gives the respawned bird room and keeps the spacing.
                    if (obstacleTest.getX() < 10) {
                        for (Obstacle obstacle : mObstacles) {
                            obstacle.setX(obstacle.getX() + 5f);
                        }
                    }
                }
            }

            // Only the bottom pipe carries the passed flag, so each pair scores once.
            if(!obstacleTest.isPassed() && obstacleTest.getX() < mBird.getX()){
                obstacleTest.setToPassed();
                // Obstacle passed
                mSoundPool.play(mSoundTing, 1,1,0,0,1);
                mScore++;
            }
        }
    }

    /**
     * When the obstacles are out of the screen, you need to remove them and create an new pair
     */
    private void removeFirstAndAddNew(){
        // Drops both pipes of the first pair. The list then holds one pair fewer until the new
        // pair is added.
        mObstacles.removeFirst();
        mObstacles.removeFirst();

        // Both pipes of a pair share x, so the last pipe gives the position of the last pair.
        float xPosition = mObstacles.getLast().getX();

        mObstacles.addAll(Obstacle.createNewObstacles(xPosition, mSpaceBetweenObstaclesY));
    }

    public Bird getBird() {
        return mBird;
    }

    public List<Obstacle> getObstacles() {
        return mObstacles;
    }

    public List<Ground> getGround() {
        return mGrounds;
    }

    public int getScore() {
        return mScore;
    }

    public int getLives(){
        return mBird.getLives();
    }
}
