/*
 * Counts down a duration with two java.util.Timer objects: one runs onFinish once after the full
 * duration, the other calls onTick at once and then every interval with the time remaining,
 * stopping after duration/interval ticks. When built with a context, both callbacks are posted to
 * that Activity's UI thread.
 */
package xyz.aldelix.longestgameever2.stats;

import android.app.Activity;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.ViewUtilityFunctions;

public class CountDownTimer {

    private final long mInterval;
    /**
     * Number of ticks, duration divided by interval, so interval must be nonzero.
     */
    private final long mTotalCount;
    private final Consumer<Long> mOnTick;
    private final Runnable mOnFinish;
    private final long mDuration;
    private final Activity mActivity;
    /**
     * Ticks delivered so far, updated on the tick timer's thread.
     */
    private long mCount;
    private Timer mCurrentTimerFinish;
    private Timer mCurrentTimerTick;

    public CountDownTimer(long duration, long interval, Consumer<Long> onTick, Runnable onFinish) {
        this(duration, interval, onTick, onFinish, null);
    }


    /**
     * The context is resolved to its Activity so callbacks can be posted to the UI thread.
     */
    public CountDownTimer(long duration, long interval, Consumer<Long> onTick, Runnable onFinish, Context context) {
        mDuration = duration;
        mInterval = interval;
        mTotalCount = duration / interval;
        mOnTick = onTick;
        mOnFinish = onFinish;
        mActivity = context == null ? null : ViewUtilityFunctions.getActivity(context);
    }

    public CountDownTimer start() {
        // Only cancel() clears the finish timer, so start() cannot run again after finishing
        // unless cancel() is called first.
        if (mCurrentTimerFinish != null)
            throw new IllegalStateException("Already started and not finished yet!");
        mCount = 0;
        mCurrentTimerFinish = new Timer();
        mCurrentTimerFinish.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mOnFinish != null)
                    if (mActivity != null) {
                        mActivity.runOnUiThread(mOnFinish);
                    }
                    else mOnFinish.run();
                // Cancels only this task.
                this.cancel();
            }
        }, mDuration);
        mCurrentTimerTick = new Timer();
        mCurrentTimerTick.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mOnTick != null) {
                    // With duration 5000 and interval 1000, ticks report 5000, 4000, 3000, 2000
                    // and 1000, and then the tick timer stops.
                    final long remaining = mDuration - mCount * mInterval;
                    if (mActivity != null) mActivity.runOnUiThread(() -> mOnTick.accept(remaining));
                    else mOnTick.accept(remaining);
                }
                if (++mCount >= mTotalCount) {
                    if (mCurrentTimerTick != null) {
                        mCurrentTimerTick.cancel();
                        mCurrentTimerTick.purge();
                        mCurrentTimerTick = null;
                    }
                }
            }
        }, 0, mInterval);
        return this;
    }

    public void cancel() {
        if (mCurrentTimerFinish != null) {
            mCurrentTimerFinish.cancel();
            mCurrentTimerFinish = null;
        }
        if (mCurrentTimerTick != null) {
            mCurrentTimerTick.cancel();
            mCurrentTimerTick = null;
        }
    }

    public interface Consumer<T> {
        void accept(T value);
    }
}
