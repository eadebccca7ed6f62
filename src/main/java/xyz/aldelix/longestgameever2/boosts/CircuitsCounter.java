/*
 * Animates the circuits counter in the Home activity: the container shifts by its own width, the
 * number counts from the old total to the new one, and after a delay the container shifts back.
 * Flags record whether the container is up, whether any animation runs, and whether a change
 * arrived meanwhile, so changes made during any phase are replayed rather than lost.
 * keepAnimationUp pins the counter in place while requested. While the counter is active, a timer
 * toggles a helper view's visibility about every 16 ms.
 */
package xyz.aldelix.longestgameever2.boosts;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.home.Home;

public class CircuitsCounter {
    private static final int TEXT_ANIMATION_DURATION = 500;
    private static final int ANIMATION_DURATION = 500;
    private static final int HIDE_AFTER_TEXT_ANIMATION = 2000;
    /**
     * Integer division gives a 16 ms period.
     */
    private static final long ANIMATION_MAX_FPS = 1_000/60;

    private Animation mAnimationUp;
    private Animation mAnimationDown;

    private final View mCircuitsContainer;
    private final TextView mCircuitsCounter;

    /**
     * mCircuits is the total last shown; mCircuitsAfterAnimation accumulates every change and is
     * the next target.
     */
    private double mCircuits;
    /**
     * Incremented when each text animation starts; a delayed hide compares its snapshot to detect
     * a newer animation.
     */
    private int mInstanceNumber;
    private double mCircuitsAfterAnimation;

    /**
     * Set during the shifts and during text animations alike, so changes are queued instead of
     * overlapping.
     */
    private boolean mAnimationOnGoing;
    private boolean mRedoAfterAnimationEnd;

    /**
     * True only between the end of the up shift and the start of the down shift.
     */
    private boolean mIsUp;
    private boolean mStayUp;
    /**
     * Set when a hide was skipped because of stay-up, so keepAnimationUp(false) can start the down
     * shift itself.
     */
    private boolean mCanHideDirectly;

    private TimerTask mTimerTask;
    private final Home mHome;

    public CircuitsCounter(Home home, double initialCircuits) {
        this.mCircuitsContainer = home.findViewById(R.id.boosts_circuits_counter_container);
        this.mCircuitsCounter = home.findViewById(R.id.boosts_circuits_counter);
        this.mHome = home;
        this.mIsUp = false;
        this.mStayUp = false;
        this.mCanHideDirectly = false;
        this.mInstanceNumber = 0;
        this.mAnimationOnGoing = false;
        this.mCircuits = initialCircuits;
        this.mCircuitsAfterAnimation = initialCircuits;

        // The total is truncated for display, e.g. 12.7 shows "12".
        this.mCircuitsCounter.setText((int) mCircuits + "");

        // X moves from 0 to its own full width; Y stays put.
        this.mAnimationUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        this.mAnimationUp.setDuration(ANIMATION_DURATION);
        this.mAnimationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimationOnGoing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationOnGoing = false;
                mIsUp = true;
                // Once in place, the accumulated target is shown through a text animation.
                updateCircuits();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Fill-after keeps the container at its shifted position after the animation ends.
        this.mAnimationUp.setFillAfter(true);
        this.mAnimationUp.setInterpolator(new AccelerateInterpolator());

        this.mAnimationDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        this.mAnimationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCanHideDirectly = false;
                mAnimationOnGoing = true;
                mIsUp = false;

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationOnGoing = false;
                // A change that arrived while moving back restarts the cycle with 0 added, since
                // the amount is already in mCircuitsAfterAnimation; otherwise the redraw timer
                // stops.
                if(mRedoAfterAnimationEnd){
                    mRedoAfterAnimationEnd = false;
                    animateWithCircuits(0);
                }
                else{
                    setUpdateAnimatorOff();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.mAnimationDown.setDuration(ANIMATION_DURATION);
        this.mAnimationDown.setFillAfter(true);
        this.mAnimationDown.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Adds the change to the target, then either starts the redraw timer and the up shift when
     * idle and hidden, or lets updateCircuits animate now or queue a replay. From 100, hidden, +5
     * gives target 105, the shift, then text 100 to 105.
     */
    public void animateWithCircuits(double circuits) {
        mCircuitsAfterAnimation += circuits;
        if(!mIsUp && !mAnimationOnGoing) {
            setUpdateAnimatorOn();
            this.mCircuitsContainer.startAnimation(mAnimationUp);
        }else {
            updateCircuits();
        }
    }

    /**
     * Starts a text animation only when the container is up and nothing runs; otherwise it marks a
     * replay when that can still be honored.
     */
    private void updateCircuits(){
        if(!mIsUp) {
            // During the slide-out, queue a replay so the counter comes back with the new total.
            if(mAnimationOnGoing && mCircuitsContainer.getAnimation() == mAnimationDown) {
                mRedoAfterAnimationEnd = true;
            }
            return;
        }
        if(!mAnimationOnGoing) {
            mAnimationOnGoing = true;

            // Both ends are truncated; equal values, as after animateWithCircuits(0), make the
            // hide delay 0.
            int from = (int)mCircuits;

            int to = (int)mCircuitsAfterAnimation;
            boolean same = from == to;

            // Updated before the animation so a queued replay starts from this total.
            mCircuits = mCircuitsAfterAnimation;

            TextChangeAnimation animation = new TextChangeAnimation(this.mCircuitsCounter,
                    from, to, "", "");
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ++mInstanceNumber;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A change queued during the count is animated right away instead of hiding.
                    if(mRedoAfterAnimationEnd) {
                        mAnimationOnGoing = false;
                        mRedoAfterAnimationEnd = false;
                        updateCircuits();
                    }else {
                        int nb = mInstanceNumber;

                        // Hide only if no newer text animation has started meanwhile
                        mCircuitsContainer.postDelayed(() -> {
                            // A newer animation or stay-up cancels this hide: a queued change is
                            // replayed, else the counter stays up and marks that it can be hidden
                            // directly. The delay is 0 if the value did not change or stay-up is
                            // on, else 2000 ms.
                            if (nb != mInstanceNumber || mStayUp) {
                                if (mRedoAfterAnimationEnd) {
                                    mAnimationOnGoing = false;
                                    mRedoAfterAnimationEnd = false;
                                    updateCircuits();
                                } else {
                                    mAnimationOnGoing = false;
                                    mCanHideDirectly = true;
                                }
                            } else {
                                mCircuitsContainer.startAnimation(mAnimationDown);
                            }
                        }, same || mStayUp ? 0 : HIDE_AFTER_TEXT_ANIMATION);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(TEXT_ANIMATION_DURATION);
            this.mCircuitsCounter.startAnimation(animation);
        }else{
            mRedoAfterAnimationEnd = true;
        }
    }

    // Toggles the update view on every tick to force redraws while the counter is shown
    private void setUpdateAnimatorOn(){
        View updateAnimations = mHome.findViewById(R.id.update_animations);
        // Any earlier task is cancelled first so toggles don't stack; each tick posts to the UI
        // thread, skips while the game is paused, and alternates visible and invisible.
        setUpdateAnimatorOff();
        boolean[] task = new boolean[1];
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHome.runOnUiThread(() -> {
                    if(GameManager.getInstance().isGameOnPause()){
                        return;
                    }
                    if(task[0])
                        updateAnimations.setVisibility(View.VISIBLE);
                    else
                        updateAnimations.setVisibility(View.INVISIBLE);
                    task[0] = !task[0];
                });
            }
        };
        // First tick after 16 ms, then every 16 ms until setUpdateAnimatorOff cancels the task.
        new Timer().schedule(mTimerTask, ANIMATION_MAX_FPS, ANIMATION_MAX_FPS);
    }

    /**
     * Acts only on a change of value: true brings the counter up or refreshes it with 0 added,
     * false shifts it back only if an earlier hide was skipped.
     */
    public void keepAnimationUp(boolean stayUp){
        if(mStayUp != stayUp){
            mStayUp = stayUp;
            if(stayUp){
                this.animateWithCircuits(0);
            }else if(mCanHideDirectly){
                mCircuitsContainer.startAnimation(mAnimationDown);
            }
        }
    }

    private void setUpdateAnimatorOff(){
        if(this.mTimerTask != null){
            mTimerTask.cancel();
        }
    }
}
