/*
 * A ViewPager whose touch handling can be switched off; while locked it neither intercepts nor
 * handles touches, so they reach the page's own views.
 */
package xyz.aldelix.longestgameever2.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The Home pager. Swiping between tabs can be switched off while a game on the main tab needs
 * the swipes (setSwipeableMainGame(false)); setCurrentItem still works.
 */
public class LockableViewPager extends ViewPager {

    /**
     * True at the start, so the pager swipes until told otherwise.
     */
    private boolean mSwipeable = true;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableMainGame(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets touches pass to the child views instead of starting a drag.
        return mSwipeable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Refused here as well, so a touch that reaches the pager itself cannot drag it.
        return mSwipeable && super.onTouchEvent(ev);
    }
}
