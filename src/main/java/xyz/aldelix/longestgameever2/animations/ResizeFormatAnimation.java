/*
 * An Animation that each frame writes an interpolated height and width into the view's layout
 * params and asks for a new layout, so the parent re-places the view as it grows or shrinks.
 */
package xyz.aldelix.longestgameever2.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view's layout params from its current size (or the given start) to the given height
 * and width. A target of -1 (MATCH_PARENT) leaves that side as it is.
 */
public class ResizeFormatAnimation extends Animation {

    private final View mView;
    private final int mTargetHeight;
    private final int mTargetWidth;
    private final int mStartHeight;
    private final int mStartWidth;

    public ResizeFormatAnimation(View view, int targetHeight, int targetWidth) {
        // Starts from the view's size at construction, so the view should already be laid out;
        // before that getHeight and getWidth return 0.
        this(view, targetHeight, targetWidth, view.getHeight(), view.getWidth());
    }

    public ResizeFormatAnimation(View view, int targetHeight, int targetWidth, int startHeight, int startWidth) {
        mView = view;
        mTargetHeight = targetHeight;
        mTargetWidth = targetWidth;
        mStartHeight = startHeight;
        mStartWidth = startWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // E.g. from 100 to 200 at interpolatedTime 0.25 gives 125.
        if (mTargetHeight != ViewGroup.LayoutParams.MATCH_PARENT)
            params.height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        if (mTargetWidth != ViewGroup.LayoutParams.MATCH_PARENT)
            params.width = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
        // Changed params show on screen only after layout runs again.
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework the view's bounds change while the animation runs.
        return true;
    }
}
