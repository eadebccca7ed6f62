/*
 * Runs the game on a background thread and draws it onto this SurfaceView. setElements builds a
 * fresh GameState and calls loopRunning. Each pass of the loop forwards changed lives and score to
 * the activity and checks for a win or a loss. It then advances the state by the scaled elapsed
 * time and any pending tap, and draws the background, obstacles, bird and ground. Touches only set
 * a flag that the loop thread reads. onStopGame clears the running flag and releases the
 * SoundPool, which GameState also plays through.
 */
package xyz.aldelix.longestgameever2.Games.flappybird;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;

public class GameView extends SurfaceView {
    private final SurfaceHolder mHolder;

    private ImageCollection mImageCollection;
    private GameState mGameState;
    private boolean mIsGameRunning;
    private long mLastTick;
    private boolean mIsClicked;
    private int mScore;
    private int mLives;
    private FlappyBirdActivity mMain;
    private Thread mGame;
    private int mMaxScore;
    private int mSpeed;
    private int mHeight;
    private final SoundPool mSoundPool;
    private final int mSoundGameOver;
    private final int mSoundFlap;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsGameRunning = false;

        mSoundPool = OtherUtilityFunctions.createSoundPool();
        mSoundGameOver = mSoundPool.load(getContext(), R.raw.flappybird_gameover,1);
        mSoundFlap = mSoundPool.load(getContext(), R.raw.flappybird_flap,1);

        mHolder = getHolder();
    }

    public void setElements(ImageCollection imageCollection,
                            FlappyBirdActivity main,
                            int maxScore,
                            int speed,
                            int lives,
                            float birdHeight,
                            float groundWidth,
                            float groundHeight,
                            int gravity,
                            int spaceBetweenObstacleY) {
        mImageCollection = imageCollection;
        mMain = main;
        mMaxScore = maxScore;
        mSpeed = speed;
        mLives = lives;
        // The same SoundPool is handed to GameState, so releasing it in onStopGame also silences
        // the hit and score sounds.
        mGameState = new GameState(mSoundPool, getContext(), mLives, birdHeight, groundWidth, groundHeight, gravity, spaceBetweenObstacleY);

        mLastTick = System.currentTimeMillis();
        mIsClicked = false;
        mIsGameRunning = false;

        if(mGame != null){
            try {
                mGame.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The view width is stored here and later divided by 10, so ten game units span the view;
        // for example, 1080 px gives 108 px per unit.
        mHeight = getWidth();
        loopRunning();
    }

    public void loopRunning(){
        mIsGameRunning = true;

        mGame = new Thread(() -> {
            int iterator = 0;
            while (mIsGameRunning) {
                // Lives and score are cached and forwarded only when GameState reports a change,
                // so mMain setters run once per change rather than every frame; they are called
                // from the loop thread.
                if(mLives != mGameState.getLives()){
                    mLives = mGameState.getLives();
                    mMain.setLives(mLives);
                }

                if(mScore != mGameState.getScore()){
                    mScore = mGameState.getScore();
                    mMain.setScore(mScore);
                }

                // After the loop flag is cleared, continue returns to the while check, which now
                // fails, so the thread ends after exitWon.
                if(mScore >= mMaxScore){
                    mIsGameRunning = false;
                    mMain.exitWon();
                    continue;
                }

                // A dead bird keeps being simulated until its bottom falls to -0.4 or lower, so
                // the fall is shown before the game ends; the dialog is then built on the UI
                // thread and this thread returns.
                if(mGameState.getBird().isDead() && mGameState.getBird().getBottomBoundary() <= -0.4f){
                    // End of game
                    mIsGameRunning = false;

                    // Dialog
                    Activity activity = ViewUtilityFunctions.getActivity(getContext());
                    activity.runOnUiThread(() ->{
                        mSoundPool.play(mSoundGameOver,1,1,0,0,1);

                        PrefabDialog dialogQuit = new PrefabDialog(activity);
                        dialogQuit.setCancelable(false);
                        dialogQuit.setText(OtherUtilityFunctions.getStringID(activity, "game_over") + OtherUtilityFunctions.getStringID(activity, "restart_or_quit_on_lose"));
                        // Retry calls mMain.startGame before dismissing the dialog; quit only
                        // calls exitLost.
                        dialogQuit.setPositiveButton(OtherUtilityFunctions.getStringID(activity, "retry"), view -> {
                            mMain.startGame();
                            dialogQuit.dismiss();
                        });

                        dialogQuit.setNegativeButton(OtherUtilityFunctions.getStringID(activity, "quit"), view -> mMain.exitLost());
                        dialogQuit.show();
                    });

                    return;
                }

                long currentTime = System.currentTimeMillis();
                // The first pass measures from the mLastTick set in setElements.
                int timeSinceLast = (int) (currentTime - mLastTick);
                mLastTick = currentTime;

                // mSpeed is a percentage of real time, truncated by integer division; for example,
                // 16 ms at speed 150 gives 24 ms, and at speed 50 gives 8 ms.
                int deltaTimeInMs = (timeSinceLast * mSpeed)/100;

                // The flag is read once so the same value drives both the state update and the
                // flap sound, and it is cleared afterwards.
                boolean isClick = mIsClicked;
                mGameState.next(isClick, deltaTimeInMs);
                if(isClick){
                    // Flap sound
                    mSoundPool.play(mSoundFlap, 1,1,0,0,1);
                    mIsClicked = false;
                }

                Canvas canvas;

                // lockHardwareCanvas exists only from API 26. A null canvas means the surface is
                // unavailable, and the thread then ends.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    canvas = mHolder.lockHardwareCanvas();
                } else {
                    canvas = mHolder.lockCanvas();
                }
                if (canvas == null) {
                    return;
                }

                // Scale
                final float ratioFrame = mHeight / 10f;

                Matrix matrix = new Matrix();

                // Background
                canvas.drawBitmap(mImageCollection.getBackground(),0,0,null);

                Bitmap obstacle = mImageCollection.getObstacle();

                // Obstacles
                for(Obstacle anObstacle : mGameState.getObstacles()){
                    matrix.reset();
                    // Top obstacles are mirrored vertically about the bitmap's pixel centre, so
                    // one pipe image serves both ways; the translation comes after, so the flip
                    // stays in place.
                    if(anObstacle.isTopObstacle()){
                        float mirrorX = anObstacle.getWidth() * ratioFrame / 2;
                        float mirrorY = anObstacle.getHeight() * ratioFrame / 2;
                        matrix.postScale(1,-1, mirrorX, mirrorY);
                    }

                    matrix.postTranslate(anObstacle.getPrintingPositionX()*ratioFrame, anObstacle.getPrintingPositionY()*ratioFrame);

                    canvas.drawBitmap(obstacle,matrix,null);
                }

                // Bird
                Bird theBird = mGameState.getBird();

                Bitmap bird;

                // (iterator % 45) / 15 gives 0, 1 or 2 and holds each for 15 passes; for example,
                // 20 gives 20 / 15 = 1. With more than one bitmap the list needs at least three,
                // since index 2 is reached.
                if(mImageCollection.getBird().size() > 1){
                    bird = mImageCollection.getBird().get((iterator++ % 45/15) % 3);
                } else {
                    bird = mImageCollection.getBird().get(0);
                }

                matrix.reset();

                // The bird rotates about its own pixel centre before being moved, so it tilts in
                // place.
                matrix.postRotate(theBird.getAngle(), theBird.getWidth()*ratioFrame/2, theBird.getHeight()*ratioFrame/2);

                matrix.postTranslate(theBird.getPrintingPositionX()*ratioFrame, theBird.getPrintingPositionY()*ratioFrame);

                canvas.drawBitmap(bird,matrix,null);

                // Ground
                Bitmap ground = mImageCollection.getGround();

                for(Ground aGround : mGameState.getGround()){
                    matrix.reset();

                    matrix.postTranslate(aGround.getPrintingPositionX()*ratioFrame, aGround.getPrintingPositionY()*ratioFrame);

                    canvas.drawBitmap(ground,matrix,null);
                }



                // Posts the frame; every locked canvas must be unlocked here.
                mHolder.unlockCanvasAndPost(canvas);
            }
        });

        mGame.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press while running sets the flag; the loop consumes it on its next pass.
        if(mIsGameRunning && event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsClicked = true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Clearing the flag stops the loop at its next check.
     */
    public void onStopGame() {
        mIsGameRunning = false;
        mSoundPool.release();
    }
}
