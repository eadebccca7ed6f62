/*
 * Moves a view around inside a rectangle by rewriting its RelativeLayout margins on each frame.
 * The position is computed from elapsed time rather than accumulated step by step, so the view
 * travels at a constant speed and wraps to the opposite edge when it leaves the rectangle. A
 * frame-rate ratio can skip frames at random, and cancel and start toggle a flag that freezes
 * updates.
 */
package xyz.aldelix.longestgameever2.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.util.Random;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Math2;

public class MoveInBoundsAnimation extends Animation {

    private final View mView;
    private final int mMinX;
    private final int mMaxX;
    private final int mMinY;
    private final int mMaxY;
    private final int mSpeedX;
    private final int mSpeedY;
    private final int mStartX;
    private final int mStartY;
    private final RelativeLayout.LayoutParams mParams;

    private boolean mStopAnim = false;
    private float mRatio = 1;
    private Random mRandom;


    /**
     * x1..x2 and y1..y2 are margin ranges; the range widths go into mMaxX and mMaxY, and the start
     * is stored as an offset from x1 and y1. The view's layout params must be
     * RelativeLayout.LayoutParams or the cast throws.
     */
    public MoveInBoundsAnimation(@NonNull View view, int x1, int x2, int y1, int y2, int speedX, int speedY){
        mView = view;
        mMinX = x1;
        mMaxX = x2 - x1;
        mMinY = y1;
        mMaxY = y2 - y1;
        mSpeedX = speedX;
        mSpeedY = speedY;
        mParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        mStartX = mParams.leftMargin - x1;
        mStartY = mParams.topMargin - y1;
    }

    /**
     * The ratio is the probability that a frame is applied, and values of 1 or more apply every
     * frame. The Random exists only after this call, and it is read only when the ratio is not 1.
     */
    public void setFrameRateRatio(float ratio){
        mRatio = ratio;
        mRandom = new Random();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mStopAnim || (mRatio!=1 && mRatio < mRandom.nextFloat()))
            return;

        // Elapsed seconds, so speeds are pixels per second. Example: range 100..300 (width 200),
        // start margin 150 (offset 50), speed 100, after 2 s: 50+200=250 wraps to 50, margin 150;
        // with speed -100, after 1 s: -50 wraps to 150, margin 250.
        float timeActual = (interpolatedTime * getDuration()) / 1000.0f;

        //modulo alone does not work for python's behavior of negative numbers
        int currentX = Math2.floorMod(mStartX + ((int)(mSpeedX * timeActual)), mMaxX);
        int currentY = Math2.floorMod(mStartY + ((int)(mSpeedY * timeActual)), mMaxY);
        mParams.leftMargin = mMinX + currentX;
        mParams.topMargin = mMinY + currentY;
        // Changed margins take effect only after a new layout pass.
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public void cancel() {
        mStopAnim = true;
        super.cancel();
    }

    @Override
    public void start() {
        mStopAnim = false;
        super.start();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
