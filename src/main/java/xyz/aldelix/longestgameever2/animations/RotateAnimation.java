/*
 * Spins a view at a constant rate by setting its rotation from elapsed time on each frame. It uses
 * the same random frame-skipping ratio and stop flag as the move animation, and it also skips
 * frames while the view has no parent.
 */
package xyz.aldelix.longestgameever2.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.NonNull;

import java.util.Random;

public class RotateAnimation extends Animation {
    private final View mView;
    private boolean mStopAnim = false;
    private float mRatio = 1;
    private Random mRandom;
    private final float mRotationSpeed;
    private final float mStartingAngle;


    public RotateAnimation(@NonNull View view, float rotationSpeed, float startingAngle){
        mView = view;
        mRotationSpeed = rotationSpeed;
        mStartingAngle = startingAngle;
    }

    /**
     * This is the probability that a frame is applied; the Random is read only when the ratio
     * differs from 1.
     */
    public void setFrameRateRatio(float ratio){
        mRatio = ratio;
        mRandom = new Random();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mStopAnim || mView.getParent()==null || (mRatio!=1 && mRatio < mRandom.nextFloat()))
            return;

        float timeActual = (interpolatedTime * getDuration()) / 1000.0f;

        // The speed is in full turns per second: starting at 90 with speed 0.5, after 2 s the
        // rotation is 90+360 = 450 degrees.
        float currentRotation = mStartingAngle + (360 * timeActual * mRotationSpeed);
        mView.setRotation(currentRotation);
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
