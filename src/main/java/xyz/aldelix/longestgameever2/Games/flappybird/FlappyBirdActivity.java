/*
 * Runs one tap-to-fly round. Once the game view has a size, it reads level settings and image
 * names from the launching intent, scales the background, ground, obstacle and bird bitmaps to a
 * world 10 units wide, and hands them with the tuning values to GameView. The view reports lives
 * and score through setLives and setScore and ends the round through exitWon or exitLost. Those
 * stop the view, drop the images and text views, and return a result to the caller. Leaving the
 * screen or quitting from the pause dialog counts as a loss.
 */
package xyz.aldelix.longestgameever2.Games.flappybird;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.DrawableUtilityFunctions;
import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

public class FlappyBirdActivity extends TLGEActivity {

    private ImageCollection mImageCollection;
    private int mXP;
    /**
     * Score the player must reach, taken from the required score extra and shown as the goal; the
     * live score display starts at 0.
     */
    private int mScore;
    private boolean mIsEasy;

    /**
     * Set from the required isBoss extra; boss rounds fill mXP, mCircuits and mBossID, other
     * rounds fill mNextLevelRef and mIsEasy, and the exit methods send back the matching set.
     */
    private boolean mIsBoss;
    private int mCircuits;
    private int mBossID;
    private TextView mLivesView;
    private TextView mScoreView;

    /**
     * Ground size and bird height in world units, derived from image proportions and passed to
     * GameView.
     */
    private float mGroundHeight;
    private float mGroundWidth;
    private float mBirdHeight;
    private int mSpaceBetweenObstaclesY;
    private int mGravity;
    private int mLives;

    /**
     * Intent extra keys; image names are looked up as drawables in this package, every key but
     * score has a fallback, and bird3 is needed whenever bird2 is given.
     */
    public static final String FLAPPYBIRD_BACKGROUND_FIT_HEIGHT = "fit_height";
    public static final String FLAPPYBIRD_BACKGROUND = "background";
    public static final String FLAPPYBIRD_GROUND = "ground";
    public static final String FLAPPYBIRD_OBSTACLE = "obstacle";
    public static final String FLAPPYBIRD_BIRD1 = "bird1";
    public static final String FLAPPYBIRD_BIRD2 = "bird2";
    public static final String FLAPPYBIRD_BIRD3 = "bird3";
    public static final String FLAPPYBIRD_SCORE = "score";
    public static final String FLAPPYBIRD_LIVES = "lives";
    public static final String FLAPPYBIRD_GRAVITY = "gravity";
    public static final String FLAPPYBIRD_SPACE = "space";
    public static final String FLAPPYBIRD_SPEED  = "speed";

    private int mSpeed;
    private int mNextLevelRef;
    /**
     * Guards the posted setup so it runs at most once per activity instance.
     */
    private boolean mImagesInitiated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.flappybird_main);

        mLivesView = findViewById(R.id.lives);
        mScoreView = findViewById(R.id.score);
        GameView gameView = findViewById(R.id.gameview);

        // Setup is posted to the view because every scale below needs the view's pixel size.
        gameView.post(() -> {
            if (!mImagesInitiated) { //Initialise only once
                mImagesInitiated = true;

                Intent intent = getIntent();
                // Unboxes the isBoss extra, so it must be present; the value both picks the branch
                // and is kept for the exit methods.
                if ((mIsBoss = (Boolean) intent.getSerializableExtra("isBoss"))) {
                    mXP = (int) intent.getSerializableExtra("xp");
                    mCircuits = (int) intent.getSerializableExtra("circuits");
                    mBossID = (int) intent.getSerializableExtra("bossID");
                } else {
                    mNextLevelRef = (int) intent.getSerializableExtra("levelRef");
                    mIsEasy = (boolean) intent.getSerializableExtra("isEasy");
                }

                //Wait until the view has been laid out
                while (gameView.getHeight() == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                int screenHeight = gameView.getHeight();
                int screenWidth = gameView.getWidth();
                float ratio = screenWidth * 1.f / screenHeight;
                // Since ratio times screenHeight is screenWidth, unitWidth is screenWidth/10 and
                // widthHeight is screenWidth/14 pixels; a 1080-wide view gives 108 and about 77.
                float widthScalar = screenHeight / 10.f;
                float unitWidth = ratio * widthScalar;
                float widthHeight = ratio * (screenHeight / 14.f);
                // Text sizes scale against a 360-pixel-wide reference; a 720-wide view doubles
                // them, so the score text becomes 80 px.
                float scalar = screenWidth / 360.f;
                mScoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.f * scalar);
                mLivesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.f * scalar);

                TextView scoreTextView = findViewById(R.id.score_to_reach);
                scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.f * scalar);

                String packageName = getPackageName();
                int backgroundID;

                if (intent.hasExtra(FLAPPYBIRD_BACKGROUND)) {
                    String backgroundName = (String) intent.getSerializableExtra(FLAPPYBIRD_BACKGROUND);
                    backgroundID = getResources().getIdentifier(backgroundName, "drawable", packageName);
                } else {
                    backgroundID = R.drawable.flappybird_background;
                }

                //Get background resource dims
                BitmapFactory.Options bpOptions = new BitmapFactory.Options();
                bpOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), backgroundID, bpOptions);
                boolean fitHeight = intent.hasExtra(FLAPPYBIRD_BACKGROUND_FIT_HEIGHT) ?
                        (Boolean) intent.getSerializableExtra(FLAPPYBIRD_BACKGROUND_FIT_HEIGHT) : false;

                float backgroundWidth = bpOptions.outWidth;
                float backgroundHeight = bpOptions.outHeight;
                // outWidth stays -1 when the resource can't be decoded as a bitmap, so the size is
                // read from integer resources named after the background extra plus _width and
                // _height.
                if (backgroundWidth == -1) { //Bounds unavailable, read the size from integer resources
                    String backgroundName = (String) intent.getSerializableExtra(FLAPPYBIRD_BACKGROUND);
                    backgroundWidth = getResources().getInteger(getResources().getIdentifier
                            (backgroundName + "_width", "integer", packageName));
                    backgroundHeight = getResources().getInteger(getResources().getIdentifier
                            (backgroundName + "_height", "integer", packageName));
                }

                // 14 world units tall at screenWidth/10 pixels per unit, so a 1080-wide view gives
                // 1512 pixels; with fit_height the background fills the whole view height instead.
                int backgroundHeightDImage = (int) (screenWidth * 14.f / 10.f);
                int height = fitHeight ? screenHeight : backgroundHeightDImage;
                // Keeps the image aspect at the chosen height; a 288x512 image scaled to 1512 high
                // becomes 850 wide.
                int width = (int) (backgroundWidth * (height / backgroundHeight));

                Bitmap scaledBackground = Bitmap.createScaledBitmap(DrawableUtilityFunctions.drawableToBitmap(
                        getResources().getDrawable(backgroundID)), width, height, false);

                Bitmap background2;
                background2 = Bitmap.createBitmap(screenWidth, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(background2);
                // Tiles the scaled background left to right until the view width is covered, with
                // the last copy clipped; a 1080 view with 850-wide tiles draws at 0 and 850.
                for (int i = 0; i < screenWidth; i += width) {
                    canvas.drawBitmap(scaledBackground, i, 0, new Paint());
                }

                int groundID;
                if (intent.hasExtra(FLAPPYBIRD_GROUND)) {
                    String groundName = (String) intent.getSerializableExtra(FLAPPYBIRD_GROUND);
                    groundID = getResources().getIdentifier(groundName, "drawable", packageName);
                } else {
                    groundID = R.drawable.flappybird_ground;
                }

                bpOptions = new BitmapFactory.Options();
                bpOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), groundID, bpOptions);
                float groundW = bpOptions.outWidth;
                float groundH = bpOptions.outHeight;
                if (groundW == -1) {
                    String groundName = (String) intent.getSerializableExtra(FLAPPYBIRD_GROUND);
                    groundW = getResources().getInteger(getResources().getIdentifier
                            (groundName + "_width", "integer", packageName));
                    groundH = getResources().getInteger(getResources().getIdentifier
                            (groundName + "_height", "integer", packageName));
                }
                // The ground fills the strip below the 14-unit play area; a 1080x2160 view leaves
                // 648 pixels, which is 648*14/1512 = 6 world units of ground height.
                int groundHeightDeviceHeight = screenHeight - backgroundHeightDImage;
                // Ground width in world units is that height times the image aspect times 10/14; a
                // 2:1 image at height 6 gives about 8.57.
                mGroundWidth = (mGroundHeight = groundHeightDeviceHeight * 14.f / (float) backgroundHeightDImage)
                        * groundW / groundH * 10.f / 14.f;
                // The +1 makes up for the int cast dropping the fraction, so 8.57 units at 108
                // pixels per unit becomes 925 + 1 = 926 pixels.
                int groundWidthDeviceWidth = (int) (mGroundWidth * screenWidth / 10.f) + 1;
                Bitmap ground = Bitmap.createScaledBitmap(
                        DrawableUtilityFunctions.drawableToBitmap(
                                getResources().getDrawable(groundID)),
                                groundWidthDeviceWidth, groundHeightDeviceHeight, false);

                int obstacleID = intent.hasExtra(FLAPPYBIRD_OBSTACLE) ?
                        getResources().getIdentifier((String) intent.getSerializableExtra(FLAPPYBIRD_OBSTACLE), "drawable", packageName)
                        : R.drawable.flappybird_pipe;


                Bitmap obstacle = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(obstacleID));
                // From here screenWidth and screenHeight are reused as target sizes: the obstacle
                // column is 1.6 units wide, and a pipe tile keeps its aspect at that width through
                // integer division.
                screenWidth = (int) (1.6f * unitWidth);
                screenHeight = (int) (12.571428f * widthHeight);
                height = obstacle.getHeight() * screenWidth / obstacle.getWidth();
                Bitmap scaledObstacle = Bitmap.createScaledBitmap(obstacle, screenWidth, height, false);

                Bitmap obstacle2 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(obstacle2);
                // Stacks pipe tiles top to bottom to fill the column height, clipping the last
                // one.
                for (int i = 0; i < screenHeight; i += height) {
                    canvas.drawBitmap(scaledObstacle, 0, i, new Paint());
                }

                int imgBird1;
                if (intent.hasExtra(FLAPPYBIRD_BIRD1)) {
                    String birdName = (String) intent.getSerializableExtra(FLAPPYBIRD_BIRD1);
                    imgBird1 = getResources().getIdentifier(birdName, "drawable", packageName);
                } else {
                    imgBird1 = R.drawable.flappybird_bird_up;
                }

                // The bird1 image, or the default up frame, only sets the proportions: every frame
                // is scaled to 1 unit wide with that aspect, while mBirdHeight uses 1.4 units
                // times the same aspect.
                Bitmap bird = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(imgBird1));
                bpOptions = new BitmapFactory.Options();
                bpOptions.outWidth = bird.getWidth();
                bpOptions.outHeight = bird.getHeight();
                screenWidth = (int) (Bird.DEFAULT_WIDTH * unitWidth);
                mBirdHeight = Bird.DEFAULT_HEIGHT * bpOptions.outHeight / (float) bpOptions.outWidth;
                // A 34x24 image on a 1080-wide view gives frames of 108 by 76 pixels and a world
                // height of 1.4*24/34, about 0.99.
                screenHeight = (int) (screenWidth * bpOptions.outHeight / (float) bpOptions.outWidth);
                List<Bitmap> birds = new ArrayList<>();

                // With bird2 given, three frames come from bird1, bird2 and bird3, and the lives
                // icon shows the first; with only bird1 there is one frame; with neither, the
                // three built-in frames are used and the lives icon keeps its layout image.
                if (intent.hasExtra(FLAPPYBIRD_BIRD2)) { //Not a single bird
                    int imgBird = getResources().getIdentifier((String) intent.getSerializableExtra(FLAPPYBIRD_BIRD1), "drawable", packageName);
                    bird = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(imgBird));
                    ((ImageView) findViewById(R.id.lives_image)).setImageResource(imgBird);
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));

                    imgBird = getResources().getIdentifier((String) intent.getSerializableExtra(FLAPPYBIRD_BIRD2), "drawable", packageName);
                    bird = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(imgBird));
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));

                    imgBird = getResources().getIdentifier((String) intent.getSerializableExtra(FLAPPYBIRD_BIRD3), "drawable", packageName);
                    bird = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(imgBird));
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));
                } else if (intent.hasExtra(FLAPPYBIRD_BIRD1)) { //Single bird
                    int imgBird = getResources().getIdentifier((String) intent.getSerializableExtra(FLAPPYBIRD_BIRD1), "drawable", packageName);
                    bird = DrawableUtilityFunctions.drawableToBitmap(getResources().getDrawable(imgBird));
                    ((ImageView) findViewById(R.id.lives_image)).setImageResource(imgBird);
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));
                } else { //Default
                    bird = BitmapFactory.decodeResource(getResources(), R.drawable.flappybird_bird_up);
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));
                    bird = BitmapFactory.decodeResource(getResources(), R.drawable.flappybird_bird_mid);
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));
                    bird = BitmapFactory.decodeResource(getResources(), R.drawable.flappybird_bird_down);
                    birds.add(Bitmap.createScaledBitmap(bird, screenWidth, screenHeight, false));
                }

                mImageCollection = new ImageCollection(background2, ground, obstacle2, birds);

                // The score extra has no fallback, so it must be supplied; lives fall back to 10
                // and the other tuning values to 100.
                mScore = (int) intent.getSerializableExtra(FLAPPYBIRD_SCORE);
                mSpeed = intent.hasExtra(FLAPPYBIRD_SPEED) ?
                        (int) intent.getSerializableExtra(FLAPPYBIRD_SPEED) : 100;
                mLives = intent.hasExtra(FLAPPYBIRD_LIVES) ?
                        (int) intent.getSerializableExtra(FLAPPYBIRD_LIVES) : 10;
                mSpaceBetweenObstaclesY = intent.hasExtra(FLAPPYBIRD_SPACE) ?
                        (int) intent.getSerializableExtra(FLAPPYBIRD_SPACE) : 100;
                mGravity = intent.hasExtra(FLAPPYBIRD_GRAVITY) ?
                        (int) intent.getSerializableExtra(FLAPPYBIRD_GRAVITY) : 100;

                scoreTextView.setText("Goal: " + mScore);

                startGame();
            }
        });
    }

    public void startGame() {
        // Resets both on-screen counters before GameView restarts with the same images and
        // settings, which is how the pause dialog's restart works.
        setLives(mLives);
        setScore(0);
        ((GameView) findViewById(R.id.gameview))
                .setElements(mImageCollection, this, mScore, mSpeed,
                        mLives, mBirdHeight, mGroundWidth, mGroundHeight, mGravity, mSpaceBetweenObstaclesY);
    }

    public void exitWon() {
        ((GameView) findViewById(R.id.gameview)).onStopGame();
        // Clears the images and text views after the view stops; later setLives or setScore calls
        // then do nothing because of their null checks.
        free();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        if (mIsBoss) {
            intent.putExtra("xp", mXP);
            intent.putExtra("bossID", mBossID);
            intent.putExtra("circuits", mCircuits);
        } else {
            intent.putExtra("levelRef", mNextLevelRef);
            intent.putExtra("isEasy", mIsEasy);
        }

        super.finish();
    }

    public void exitLost() {
        ((GameView) findViewById(R.id.gameview)).onStopGame();
        free();

        Intent intent = new Intent();

        if (mIsBoss) {
            intent.putExtra("xp", mXP);
            intent.putExtra("bossID", mBossID);
            intent.putExtra("circuits", mCircuits);
        }

        // A loss returns the boss values too, while a normal round returns an intent with no
        // extras.
        setResult(RESULT_CANCELED, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Pause dialog with quit, which ends the round as a loss, cancel, which only closes it,
        // and a bottom restart button that calls startGame.
        PrefabDialog dialog = new PrefabDialog(this);
        dialog.setCancelable(true);

        String text = OtherUtilityFunctions.getStringID(this, "game_paused");
        text += OtherUtilityFunctions.getStringID(this, "restart_or_quit");
        dialog.setText(text);
        dialog.setPositiveButton(OtherUtilityFunctions.getStringID(this, "quit_game"), view -> exitLost());
        dialog.setNegativeButton(OtherUtilityFunctions.getStringID(this, "annuler"), view -> dialog.dismiss());

        PrefabButton button = new PrefabButton(this);
        button.setOnClickListener(view -> {
            startGame();
            dialog.dismiss();
        });
        button.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setText(OtherUtilityFunctions.getStringID(this, "restart"));
        dialog.addViewBottom(button);
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as leaving the app, ends the round as a loss.
        exitLost();
    }

    public void setLives(int lives) {
        // mLives still holds the starting lives, so this fires when the count is exactly 9999
        // below it, for example 1 life left from 10000.
        if (mLives - lives == 9999) {
            GameManager.getInstance().getGameState().getAchievementManager().
                    setNotIncrementalAchievementToCompleted("special7");
        }

        // Posted to the UI thread so callers on other threads can update the text; the null check
        // skips the update after free.
        runOnUiThread (() -> {
            if (mLivesView != null)
                mLivesView.setText("x" + lives);
        });
    }

    public void setScore(int score) {
        runOnUiThread (() -> {
            if (mScoreView != null)
                mScoreView.setText(String.valueOf(score));
        });
    }

    private void free() {
        mImageCollection = null;
        mScoreView = null;
        mLivesView = null;
    }
}
