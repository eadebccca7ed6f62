/*
 * Turns the percent attributes of PercentRelativeLayout children into pixel sizes for one measure
 * pass. getPercentLayoutInfo reads four fractions from XML into a PercentLayoutInfo kept by each
 * child's LayoutParams. Before the host measures, adjustChildren saves each child's width, height,
 * left and top margin and overwrites those that have a percent; after measuring,
 * restoreOriginalParams puts the saved values back. The two calls must come in pairs and in that
 * order, since restore only returns what the last apply saved.
 */
package xyz.aldelix.longestgameever2.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import xyz.aldelix.longestgameever2.R;

/**
 * Applies the percents of PercentRelativeLayout's children during measure. Every percent is a
 * fraction (0..1) of the parent's inner width: widths and left margins, and also heights and top
 * margins, so sizes keep their proportions inside wrap_content and scrolling parents.
 */
public class PercentLayoutHelper {

    private final ViewGroup mHost;

    public PercentLayoutHelper(ViewGroup host) {
        mHost = host;
    }

    /**
     * Reads app:layout_widthPercent, layout_heightPercent, layout_marginLeftPercent and
     * layout_marginTopPercent (e.g. "50%").
     */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        PercentLayoutInfo info = new PercentLayoutInfo();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        // Base and pbase of 1 return the fraction as written, so "50%" gives 0.5; an absent
        // attribute gives the -1 default.
        info.widthPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        info.heightPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        info.leftMarginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
        info.topMarginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f);
        // The TypedArray goes back to the system here and must not be read afterwards.
        array.recycle();
        return info;
    }

    public void adjustChildren(int widthMeasureSpec) {
        // Only the width spec counts: a 1080 px spec with 20 px padding on each side gives base
        // 1040, used for heights too.
        int base = View.MeasureSpec.getSize(widthMeasureSpec) - mHost.getPaddingLeft() - mHost.getPaddingRight();
        for (int i = 0; i < mHost.getChildCount(); i++) {
            ViewGroup.LayoutParams params = mHost.getChildAt(i).getLayoutParams();
            // Children with plain RelativeLayout params are left untouched.
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                ((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo().apply((PercentRelativeLayout.LayoutParams) params, base);
            }
        }
    }

    public void restoreOriginalParams() {
        for (int i = 0; i < mHost.getChildCount(); i++) {
            ViewGroup.LayoutParams params = mHost.getChildAt(i).getLayoutParams();
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                ((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo().restore((PercentRelativeLayout.LayoutParams) params);
            }
        }
    }

    /**
     * Percents as fractions (0.5f = 50%); -1 leaves that value to the plain layout params.
     */
    public static class PercentLayoutInfo {
        /**
         * A negative value means no percent for that side; apply tests for >= 0.
         */
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;

        // The caller's own values, put back after each measure.
        private int mWidth, mHeight, mLeftMargin, mTopMargin;

        void apply(ViewGroup.MarginLayoutParams params, int base) {
            // Saved on every apply, even with no percent set, so restore always returns the values
            // from before this pass.
            mWidth = params.width;
            mHeight = params.height;
            mLeftMargin = params.leftMargin;
            mTopMargin = params.topMargin;
            // E.g. base 1040 and widthPercent 0.25 give 260 px, and heightPercent 0.5 gives 520
            // px, because heights also use the width.
            if (widthPercent >= 0) params.width = Math.round(base * widthPercent);
            if (heightPercent >= 0) params.height = Math.round(base * heightPercent);
            if (leftMarginPercent >= 0) params.leftMargin = Math.round(base * leftMarginPercent);
            if (topMarginPercent >= 0) params.topMargin = Math.round(base * topMarginPercent);
        }

        void restore(ViewGroup.MarginLayoutParams params) {
            params.width = mWidth;
            params.height = mHeight;
            params.leftMargin = mLeftMargin;
            params.topMargin = mTopMargin;
        }
    }
}
