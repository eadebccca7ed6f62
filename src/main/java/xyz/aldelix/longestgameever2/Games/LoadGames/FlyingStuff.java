/*
 * Runs a tap-the-flying-items minigame whose settings come from a "key=value##key=value" argument
 * string. startGame parses the settings and adds a start button. Each press builds an overlay
 * layer, spawns items through addFlyingStuff and optional bombs through addFlyingBomb, and may
 * schedule a periodic spawner and a countdown, either of which can end the run as lost.
 * animateStuff moves each item in repeating ten-second cycles; tapping an item removes it and
 * decrements a shared counter, and clearing all items completes the level. Every timer, thread and
 * callback of a run captures the integer token mCurrentGameRunningInstance; onGameLost increments
 * it so they all stop, then removes the layers.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.ads.AdView;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.GamePlayFragment;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.animations.MoveInBoundsAnimation;
import xyz.aldelix.longestgameever2.animations.RotateAnimation;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;

public final class FlyingStuff extends Game {
    /**
     * Layout that receives the overlay layers: the root of the main game page for normal levels,
     * or the local main layout in boss mode.
     */
    private PercentRelativeLayout mParent;
    /**
     * Overlay holding every flying item of the current run; onGameLost sets it to null on the UI
     * thread, so posted adds check it first.
     */
    private RelativeLayout mTopLayer;
    private RelativeLayout mBombLayer;
    /**
     * Countdown that loses the run when time runs out; it is only created when a "timer" argument
     * is given.
     */
    private CountDownTimer mTimer;
    private AdView mAdView = null;

    /**
     * Percent speed arguments are multiplied by this to get a fraction of the parent width.
     */
    private static final float SPEED_RATIO_FLYING_STUFF = 0.5f;
    private static final float MIN_ANGLE_FLYING_STUFF = 0.23271057f;
    /**
     * Extra items allowed above the initial count before the spawner loses the run.
     */
    private static final int MAX_EXTRA_ITEMS_BEFORE_LOSS = 20;
    /**
     * Items alive in the current run: incremented on spawn, decremented on tap, reset to zero on
     * loss; bombs are not counted.
     */
    int mNumberOfFlyingStuff = 0;
    /**
     * With mCurrentGameRunningInstance this allows one run at a time: a press claims the run by
     * setting this to current + 1, and later presses are refused until onGameLost raises the
     * current value to match.
     */
    private int mNextGameRunningInstance = 0;
    /**
     * Token of the live run; every spawn, timer tick and animation cycle captures the value it
     * started with and does nothing once the two differ.
     */
    int mCurrentGameRunningInstance = 0;
    /**
     * Pause hook registered with GameManager for the live run, kept so onGameLost can unregister
     * it.
     */
    private Runnable mOnPause = null;

    @Override
    public void startGame() {
        // Splits on "##", then splits each entry at its first '=': "objects=5##imgSrc=fly" gives
        // {objects: 5, imgSrc: fly}, and a value may itself contain '='.
        Map<String, String> arguments = Stream.of(getArgs().split("##"))
                .collect(Collectors.toMap(x -> x.substring(0, x.indexOf('=')), x -> x.substring(x.indexOf('=')+1)));

        Activity activity = getActivity();
        GameState gameState = GameManager.getInstance().getGameState();

        TextView text = getRootView().findViewById(R.id.main_text);
        LinearLayout bubble = getRootView().findViewById(R.id.bubble);
        if(gameState.getAdsManager().hasAds())
            mAdView = getRootView().findViewById(R.id.adView1);

        Resources res = bubble.getResources();
        // game general settings
        final int numberOfFlyingItems = Integer.parseInt(arguments.get("objects"));
        final int imgResourceID = res.getIdentifier(arguments.get("imgSrc"), "drawable", activity.getPackageName());
        final int spawnTimer; // delay between each spawn, in ms
        // Seconds to milliseconds, e.g. "1.5" gives 1500; -1 turns periodic spawning off.
        if(arguments.containsKey("spawnInterval"))
            spawnTimer = (int) (Float.parseFloat(arguments.get("spawnInterval")) * 1000f);
        else
            spawnTimer = -1;

        final float speedRatio = SPEED_RATIO_FLYING_STUFF;
        final float firstSpeedRatio, lastSpeedRatio;
        // "minSpeed=50" gives 0.5 × 0.5 = 0.25, so with a 1000 px wide parent the speed value is
        // 250; a missing max reuses the min, fixing the speed.
        if(arguments.containsKey("minSpeed"))
            firstSpeedRatio = Integer.parseInt(arguments.get("minSpeed")) / 100f * speedRatio;
        else
            firstSpeedRatio = 1f * speedRatio;
        if(arguments.containsKey("maxSpeed"))
            lastSpeedRatio = Integer.parseInt(arguments.get("maxSpeed")) / 100f * speedRatio;
        else
            lastSpeedRatio = firstSpeedRatio;

        final float firstRotationSpeed, lastRotationSpeed; // 0 means no rotation
        if(arguments.containsKey("minRotationSpeed"))
            firstRotationSpeed = Float.parseFloat(arguments.get("minRotationSpeed"));
        else
            firstRotationSpeed = 0f;
        if(arguments.containsKey("maxRotationSpeed"))
            lastRotationSpeed = Float.parseFloat(arguments.get("maxRotationSpeed"));
        else
            lastRotationSpeed = firstRotationSpeed;

        // Percent of the base size, which is a fifth of the parent width: "minSize=80" gives 0.8.
        final float firstSizeRatio, lastSizeRatio;
        if(arguments.containsKey("minSize"))
            firstSizeRatio = Integer.parseInt(arguments.get("minSize")) / 100f;
        else
            firstSizeRatio = 1f;
        if(arguments.containsKey("maxSize"))
            lastSizeRatio = Integer.parseInt(arguments.get("maxSize")) / 100f;
        else
            lastSizeRatio = firstSizeRatio;

        // Growth speeds are passed through to the spawn methods, which never read them.
        final int firstGrowthSpeed, lastGrowthSpeed;
        if(arguments.containsKey("minGrowthSpeed"))
            firstGrowthSpeed = Integer.parseInt(arguments.get("minGrowthSpeed"));
        else
            firstGrowthSpeed = -1;
        if(arguments.containsKey("maxGrowthSpeed"))
            lastGrowthSpeed = Integer.parseInt(arguments.get("maxGrowthSpeed"));
        else
            lastGrowthSpeed = firstGrowthSpeed;

        final int gameEndWithoutClick; // time limit in ms before the game is lost (-1 for no time limit)
        // "timer=30" gives 30000 ms.
        if(arguments.containsKey("timer"))
            gameEndWithoutClick = Integer.parseInt(arguments.get("timer")) * 1000;
        else
            gameEndWithoutClick = -1;

        // bombs settings
        final int numberOfFlyingBombs;
        if(arguments.containsKey("bombs"))
            numberOfFlyingBombs = Integer.parseInt(arguments.get("bombs"));
        else
            numberOfFlyingBombs = 0;
        // The bomb image is only looked up when bombs are requested; a bomb tap spawns one item
        // unless "bombSpawn" says otherwise.
        final int bombImgResourceId = numberOfFlyingBombs <= 0 ? 0 : res.getIdentifier(arguments.get("bombSrc"),
                "drawable", activity.getPackageName());
        final int spawnAtBomb; // number of objects spawned when a bomb is clicked
        if(numberOfFlyingBombs <= 0)
            spawnAtBomb = 0;
        else if(arguments.containsKey("bombSpawn"))
            spawnAtBomb = Integer.parseInt(arguments.get("bombSpawn"));
        else
            spawnAtBomb = 1;

        // Start button in the bubble; its text doubles as the status line (good luck, retry,
        // timeout, paused).
        PrefabButton button = new PrefabButton(activity);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.addView(button);
        android.view.ViewGroup.LayoutParams buttonLayoutParams = button.getLayoutParams();
        buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        button.setText(OtherUtilityFunctions.getStringID(activity, "start"));

        // the reset choice is only set up when the game can be lost
        if(spawnTimer > 0 || gameEndWithoutClick > 0 || spawnAtBomb > 0) {
            // Normal levels hook the reset button of the game page at pager position 2 with a
            // confirmation dialog whose confirm loses the run and restores the start label; boss
            // mode routes the back press to the reset choice instead.
            if (!isBoss()) {
                final PrefabButton resetButton = (PrefabButton) ((GamePlayFragment) (((Home) activity).getPagerAdapter().getItem(2))).getResetLevelButton();
                resetButton.setOnClickListener(view1 -> {
                    PrefabDialog resetDialog = new PrefabDialog(activity);
                    resetDialog.setText(OtherUtilityFunctions.getStringID(activity, "restart_game"));
                    resetDialog.setPositiveButton(view2 -> {
                        onGameLost();
                        button.setText(OtherUtilityFunctions.getStringID(activity, "start"));
                    });
                    resetDialog.setNegativeButton();
                    resetDialog.show();
                });
            }
            else
                getSimpleGameActivity().setBackPressedToResetChoice();
        }

        // used to avoid two runs of the game simultaneously
        button.setOnClickListener(view -> {
            // Token trace: with both counters at 0 the press passes and sets next to 1; a second
            // press during the run sees 1 > 0 and returns; after onGameLost raises current to 1,
            // the next press runs with token 1.
            int currentThreadInstance = mCurrentGameRunningInstance;
            if(mNextGameRunningInstance > currentThreadInstance)
                return;
            mNextGameRunningInstance = currentThreadInstance + 1;

            if (mAdView != null)
                mAdView.setVisibility(View.GONE);

            buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            button.setText(OtherUtilityFunctions.getStringID(activity, "good_luck"));

            // Normal levels draw over the main game page and turn off swiping away from it during
            // play; onGameLost turns swiping back on.
            if (!isBoss()) {
                gameState.setMainGameSweapableness(false);
                mParent = (PercentRelativeLayout) ((GamePlayFragment) (((Home) getActivity()).getPagerAdapter().getItem(2))).getRootView();
            }
            else
                mParent = getRootView().findViewById(R.id.main_layout);
            mTopLayer = new RelativeLayout(mParent.getContext());
            mParent.addView(mTopLayer);

            // Measured once per run and passed to every spawn, so all items use the layout size at
            // press time as their bounds.
            int parentWidth = mParent.getWidth();
            int parentHeight = mParent.getHeight();
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(imgResourceID);

            for (int i = 0; i < numberOfFlyingItems; i++) {
                addFlyingStuff(imgResourceID, firstSpeedRatio, lastSpeedRatio, firstRotationSpeed, lastRotationSpeed, firstSizeRatio, lastSizeRatio, firstGrowthSpeed, lastGrowthSpeed, parentWidth, parentHeight, true, currentThreadInstance);
            }

            // spawn
            if (spawnTimer != -1) {
                // java.util.Timer runs the task on a background thread, so view work is posted to
                // the UI thread, and onGameLost posts its own view changes.
                Timer timerSpawn = new Timer();
                timerSpawn.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Once its run has ended, the spawner cancels itself on its next tick.
                        if (currentThreadInstance != mCurrentGameRunningInstance) {
                            this.cancel();
                            return;
                        }

                        // Example: with objects=5 the run is lost when a tick finds 24 live items,
                        // since 24 + 1 >= 5 + 20.
                        if (mNumberOfFlyingStuff + 1 >= (numberOfFlyingItems + MAX_EXTRA_ITEMS_BEFORE_LOSS)) { // too much flying stuff: game lost
                            onGameLost();
                            android.view.ViewGroup.LayoutParams buttonLayoutParams = button.getLayoutParams();
                            buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            activity.runOnUiThread(() -> button.setText(OtherUtilityFunctions.getStringID(activity, "flying_stuff_retry")));
                            this.cancel();
                            return;
                        }

                        activity.runOnUiThread(() -> addFlyingStuff(imgResourceID, firstSpeedRatio,
                                lastSpeedRatio, firstRotationSpeed, lastRotationSpeed, firstSizeRatio,
                                lastSizeRatio, firstGrowthSpeed, lastGrowthSpeed, parentWidth, parentHeight, true, currentThreadInstance));
                    }
                }, spawnTimer, spawnTimer);
            }

            if (gameEndWithoutClick != -1) {
                // Interval equals the total, so onTick does nothing and only onFinish matters; the
                // token check stops a timeout from an ended run from affecting a later one.
                mTimer = new CountDownTimer(gameEndWithoutClick, gameEndWithoutClick) {

                    public void onTick(long millisUntilFinished) { }

                    public void onFinish() {
                        if(currentThreadInstance == mCurrentGameRunningInstance) {
                            onGameLost();
                            android.view.ViewGroup.LayoutParams buttonLayoutParams = button.getLayoutParams();
                            buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            activity.runOnUiThread(() -> button.setText(OtherUtilityFunctions.getStringID(activity, "flying_stuff_timeout_1") + gameEndWithoutClick / 1000 + OtherUtilityFunctions.getStringID(activity, "flying_stuff_timeout_2")));

                        }
                    }
                };
                mTimer.start();
            }

            // flying bombs
            if(numberOfFlyingBombs > 0) {
                // Bombs get their own layer, added after the item layer so it is drawn above it.
                mBombLayer = new RelativeLayout(mParent.getContext());
                mParent.addView(mBombLayer);

                for(int i = 0; i < numberOfFlyingBombs; i++)
                    addFlyingBomb(bombImgResourceId, spawnAtBomb, imgResourceID, firstSpeedRatio, lastSpeedRatio, firstRotationSpeed, lastRotationSpeed, firstSizeRatio, lastSizeRatio, firstGrowthSpeed, lastGrowthSpeed, parentWidth, parentHeight, true, currentThreadInstance);
            } else {
                mBombLayer = null;
            }

            // Pausing mid-run counts as a loss; the hook is registered per run and removed in
            // onGameLost.
            mOnPause = () -> {
                onGameLost();
                activity.runOnUiThread(() -> button.setText(OtherUtilityFunctions.getStringID(activity, "flying_stuff_game_paused")));
            };
            GameManager.getInstance().registerCallbackOnPause(mOnPause);
        });

        // Posted so the bubble is laid out and its width is known when the text is fitted.
        bubble.post(() -> setTextForMainText(getText(), text, bubble.getWidth()));
        // size the main dialog
        UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
    }

    /**
     * Same sizing and motion as addFlyingStuff, but the bomb goes into mBombLayer and is neither
     * counted nor checked against the token. A tap stops its animation and spawns bombSpawn items
     * with the item settings; the bomb keeps its view and listener, so each further tap spawns
     * again, while addFlyingStuff's own token check blocks spawns after a loss.
     */
    private void addFlyingBomb(int bombImgResourceID, int bombSpawn, int spawnImgResourceId, float firstSpeedRatio, float lastSpeedRatio, float firstRotationSpeed, float lastRotationSpeed, float firstSizeRatio, float lastSizeRatio, float firstGrowthRatio, float lastGrowthRatio, int parentWidth, int parentHeight, boolean gif, int currentThreadInstance) {
        Random rand = new Random();

        // measuring
        int sizeH;
        // Width between a fifth of the parent width times the min and max size ratios, as in
        // addFlyingStuff.
        float baseSizeH = parentWidth * 0.2f;
        int minSizeH = (int) (baseSizeH * firstSizeRatio);
        int maxSizeH = (int) (baseSizeH * lastSizeRatio);
        sizeH = UtilityFunctions.randomInInterval(rand, minSizeH, maxSizeH);

        Resources res = getActivity().getResources();

        Drawable drawable = res.getDrawable(bombImgResourceID);
        // Height-to-width ratio of the image, used to derive the second dimension from the first.
        float ratio = drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth();
        int sizeW = (int) (sizeH * ratio);

        int radius = (int) Math.sqrt((Math.pow(sizeH, 2) + Math.pow(sizeW, 2)));

        View flyingView;
        if (gif)
            flyingView = new GifImageView(getActivity());
        else
            flyingView = new ImageView(getActivity());
        ((ImageView) flyingView).setImageDrawable(drawable);

        // random dx / dy with constant speed
        int dx, dy;
        float randomFloat = rand.nextFloat();
        float speed = (firstSpeedRatio + randomFloat * (lastSpeedRatio - firstSpeedRatio)) * parentWidth;

        int randomSign = rand.nextInt(4); // negative/positive dx; negative/positive dy
        double angle = randomSign * Math.PI / 2 + MIN_ANGLE_FLYING_STUFF + rand.nextFloat() * (Math.PI / 2 - MIN_ANGLE_FLYING_STUFF * 2);
        dx = (int) (Math.pow(Math.cos(angle), 2) * speed * Math.signum(Math.cos(angle)));
        dy = (int) (Math.pow(Math.sin(angle), 2) * speed * Math.signum(Math.sin(angle)));

        float[] rotationAngle = new float[] {rand.nextFloat() * 2f * (float) Math.PI};
        // speedRotation
        float speedRotation = firstRotationSpeed + rand.nextFloat() * (lastRotationSpeed - firstRotationSpeed);
        // Random.nextInt needs a positive bound, so the view's diagonal must be smaller than both
        // parent dimensions.
        int xpos = rand.nextInt(parentWidth - radius);
        int ypos = rand.nextInt(parentHeight - radius);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(sizeH, sizeW);
        p.leftMargin = xpos;
        p.topMargin = ypos;
        flyingView.setLayoutParams(p);


        AnimationSet[] animationSet = new AnimationSet[1]; // arrays so that lambdas and anonymous classes can share and update them
        Animation[] rotateANdMove = new Animation[2];

        Context context = getActivity();
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.addView(flyingView);
        // Added to the bomb layer on the UI thread since this method runs on the UI thread only
        // through the start button.
        getActivity().runOnUiThread(() -> mBombLayer.addView(relativeLayout));

        // set onclick when the item is created
        flyingView.setOnClickListener(v -> {
            animationSet[0].cancel();
            for(int i = 0; i < 2; i++)
                if(rotateANdMove[i] != null)
                    rotateANdMove[i].cancel();
            for(int i = 0; i < bombSpawn; i++) {
                 addFlyingStuff(spawnImgResourceId, firstSpeedRatio, lastSpeedRatio, firstRotationSpeed, lastRotationSpeed, firstSizeRatio, lastSizeRatio, firstGrowthRatio, lastGrowthRatio, parentWidth, parentHeight, gif, currentThreadInstance);
            }
        });

        new Thread(() -> animateStuff(flyingView, animationSet, rotateANdMove, rotationAngle, radius, parentWidth, parentHeight, dx, dy, speedRotation, currentThreadInstance)).start();
    }

    /**
     * Spawn a flying item.
     * @param imgResourceID The id of the image used for the flying item
     * @param firstSpeedRatio The minimum speed ratio, relative to the parent width.
     * @param lastSpeedRatio The maximum speed ratio, relative to the parent width.
     * @param firstRotationSpeed The minimum rotation speed.
     * @param lastRotationSpeed The maximum rotation speed.
     * @param firstSizeRatio The minimum size ratio.
     * @param lastSizeRatio The maximum size ratio.
     * @param firstGrowthRatio The minimum growth speed (unused).
     * @param lastGrowthRatio The maximum growth speed (unused).
     * @param parentWidth The width of the parent layout
     * @param parentHeight The height of the parent layout
     * @param gif True if GIFs are used, false if only PNG, JPEG... are used
     * @param currentThreadInstance The game run this item belongs to
     */
    final void addFlyingStuff(int imgResourceID, float firstSpeedRatio, float lastSpeedRatio, float firstRotationSpeed, float lastRotationSpeed, float firstSizeRatio, float lastSizeRatio, float firstGrowthRatio, float lastGrowthRatio, int parentWidth, int parentHeight, boolean gif, int currentThreadInstance) {
        final Context context = getActivity();
        // The token check comes before the counter increment, so spawns queued by an ended run, or
        // caused by a bomb tap after it, neither add views nor count.
        if (currentThreadInstance != mCurrentGameRunningInstance)
            return;
        mNumberOfFlyingStuff++;
        Random rand = new Random();

        // measuring
        int sizeH;
        // Width chosen by UtilityFunctions.randomInInterval between the min and max ratios times a
        // fifth of the parent width: parent 1000 with ratios 0.8 and 1.2 gives 160 to 240.
        float baseSizeH = parentWidth * 0.2f;
        int minSizeH = (int) (baseSizeH * firstSizeRatio);
        int maxSizeH = (int) (baseSizeH * lastSizeRatio);
        sizeH = UtilityFunctions.randomInInterval(rand, minSizeH, maxSizeH);

        Resources res = context.getResources();

        Drawable drawable = res.getDrawable(imgResourceID);
        // LayoutParams takes width then height, so sizeH acts as the width and sizeW = sizeH ×
        // height/width as the matching height: a 100×200 image at sizeH 160 becomes 160 wide, 320
        // tall.
        float ratio = drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth();
        int sizeW = (int) (sizeH * ratio);

        // Diagonal of the view, so a rotated view still fits; it shrinks the spawn range below and
        // extends the move bounds to −diagonal.
        int radius = (int) Math.sqrt((Math.pow(sizeH, 2) + Math.pow(sizeW, 2)));

        View flyingView;
        if(gif)
            flyingView = new GifImageView(context);
        else
            flyingView = new ImageView(context);
        ((ImageView)flyingView).setImageDrawable(drawable);

        // random dx / dy with constant speed
        int dx, dy;
        float randomFloat = rand.nextFloat();
        float speed = (firstSpeedRatio + randomFloat * (lastSpeedRatio - firstSpeedRatio)) * parentWidth;

        int randomSign = rand.nextInt(4); // negative/positive dx; negative/positive dy
        // Picks a quadrant from randomSign, then an angle at least MIN_ANGLE_FLYING_STUFF away
        // from both axes, so no item moves purely horizontally or vertically.
        double angle = randomSign * Math.PI / 2 + MIN_ANGLE_FLYING_STUFF + rand.nextFloat() * (Math.PI / 2 - MIN_ANGLE_FLYING_STUFF * 2);
        // Squared cos and sin sum to 1, so |dx| + |dy| equals the speed before truncation, and
        // signum restores the direction: speed 250 with cos² = 0.25 gives dx ±62, dy ±187.
        dx = (int) (Math.pow(Math.cos(angle), 2) * speed * Math.signum(Math.cos(angle)));
        dy = (int) (Math.pow(Math.sin(angle), 2) * speed * Math.signum(Math.sin(angle)));

        // One-element array so animateStuff can carry the start angle from cycle to cycle.
        float[] rotationAngle = new float[] {rand.nextFloat() * 2f * (float) Math.PI};
        // speedRotation
        float speedRotation = firstRotationSpeed + rand.nextFloat() * (lastRotationSpeed - firstRotationSpeed);
        int xpos = rand.nextInt(parentWidth - radius);
        int ypos = rand.nextInt(parentHeight - radius);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(sizeH, sizeW);
        p.leftMargin = xpos;
        p.topMargin = ypos;
        flyingView.setLayoutParams(p);


        AnimationSet[] animationSet = new AnimationSet[1]; // arrays so that lambdas and anonymous classes can share and update them
        Animation[] rotateANdMove = new Animation[2];

        // Each item is wrapped in its own full-size layout, so its margins place it against the
        // whole overlay and removing the wrapper removes the item.
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.addView(flyingView);
        // Posted because spawns also come from the Timer thread; the null check covers a layer
        // that onGameLost removed before this runs.
        getActivity().runOnUiThread(() -> {
            if (mTopLayer != null)
                mTopLayer.addView(relativeLayout);
        });

        // set onclick when the item is created
        flyingView.setOnClickListener(v -> {
            // Cleared first so a second tap on the same view cannot decrement twice.
            flyingView.setOnClickListener(null);
            mNumberOfFlyingStuff--;
            GameState gameState = GameManager.getInstance().getGameState();
            // Quest and achievement progress count each tapped item.
            gameState.getQuestManager().addFlyingStuff();
            gameState.getAchievementManager().addFlyingTrash();

            mTopLayer.removeView(relativeLayout);

            animationSet[0].cancel();
            for(int i = 0; i < 2; i++)
                if(rotateANdMove[i] != null)
                    rotateANdMove[i].cancel();

            // Emptying the overlay wins; while a spawner runs, taps must outpace spawns.
            if(mNumberOfFlyingStuff == 0) {
                onLevelComplete();
            }
        });

        // animateStuff starts on a new thread, builds the animations there and posts only
        // startAnimation to the UI thread.
        new Thread(() -> animateStuff(flyingView, animationSet, rotateANdMove, rotationAngle, radius, parentWidth, parentHeight, dx, dy, speedRotation, currentThreadInstance)).start();
    }

    /**
     * Animate the flying stuff
     */
    private void animateStuff(final View view, final AnimationSet[] animationSetHack, final Animation[] rotateMove, final float[] rotationAngle, int radius, int parentWidth,
                              int parentHeight, int dx, int dy, float speedRotation, int currentThreadInstance) {

        // Stored in the shared arrays so the tap listener can cancel whichever cycle is current.
        animationSetHack[0] = new AnimationSet(false);
        // Moves by dx/dy inside bounds that extend to −diagonal on the low side, for one
        // ten-second cycle.
        rotateMove[0] = new MoveInBoundsAnimation(view, -radius, parentWidth, -radius, parentHeight, dx, dy);
        rotateMove[0].setInterpolator(new LinearInterpolator());
        rotateMove[0].setDuration(10000);
        animationSetHack[0].addAnimation(rotateMove[0]);

        // A zero rotation speed, the default when no rotation arguments are given, leaves rotation
        // out.
        if(speedRotation != 0) {
            rotateMove[1] = new RotateAnimation(view, speedRotation, rotationAngle[0]);
            rotateMove[1].setInterpolator(new LinearInterpolator());
            rotateMove[1].setDuration(10000);
            animationSetHack[0].addAnimation(rotateMove[1]);
        }

        getActivity().runOnUiThread(() -> view.startAnimation(animationSetHack[0]));

        // Each finished cycle starts another while the run is live, giving endless motion; after
        // onGameLost the chain stops at the end of the current cycle.
        animationSetHack[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(currentThreadInstance == mCurrentGameRunningInstance)
                    animateStuff(view, animationSetHack, rotateMove, rotationAngle, radius, parentWidth, parentHeight, dx, dy, speedRotation, currentThreadInstance);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Moves the stored start angle on by 10 × speedRotation × 360 modulo 360 for the next
        // cycle: a speed of 0.25 adds 900, which leaves a shift of 180.
        rotationAngle[0] = (rotationAngle[0] + 10 * speedRotation * 360f) % 360f;
    }

    /**
     * Clean the game by removing the flying items.
     * This method can be called from a Runnable.
     */
    public void onGameLost() {
        GameManager gameManager = GameManager.getInstance();
        // The hook is removed first, so a pause after the run cannot cause a second loss; the hook
        // itself also calls this method.
        if(mOnPause != null) {
            gameManager.removeCallbackOnPause(mOnPause);
            mOnPause = null;
        }

        if (!isBoss())
            gameManager.getGameState().setMainGameSweapableness(true);
        // invalidate the current run, then remove top layout
        mCurrentGameRunningInstance++;
        // View removal is posted because this method also runs on the Timer and countdown threads;
        // the counter resets at once, and the views go when the UI thread gets to them.
        if(mTopLayer != null) {
            getActivity().runOnUiThread(() -> {
                mParent.removeView(mTopLayer);
                mTopLayer = null;
                if(mBombLayer != null) {
                    mParent.removeView(mBombLayer);
                    mBombLayer = null;
                }
            });
            mNumberOfFlyingStuff = 0; // just to be sure there are no mess
        }
        // Stops a pending timeout; the token increment above would already make its onFinish do
        // nothing.
        if(mTimer != null)
            mTimer.cancel();
    }

    @Override
    public void onGameEnd() {
        // Ending the game also ends any run through onGameLost, then shows the banner again when
        // ads are enabled, undoing the hiding done when a run starts.
        super.onGameEnd();

        onGameLost();

        if (!isBoss())
            GameManager.getInstance().getGameState().setMainGameSweapableness(true);

        if(mAdView != null && GameManager.getInstance().getGameState().getAdsManager().hasAds())
            mAdView.setVisibility(View.VISIBLE);
    }
}
