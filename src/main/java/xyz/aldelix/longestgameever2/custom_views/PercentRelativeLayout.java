/*
 * A RelativeLayout that gives its children LayoutParams carrying percent info and, around each
 * measure, has the helper swap percent sizes in and back out again.
 */
package xyz.aldelix.longestgameever2.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children can be sized and placed in percent of it, see
 * {@link PercentLayoutHelper}.
 */
public class PercentRelativeLayout extends RelativeLayout {

    /**
     * Bound to this layout; it walks the children on each measure.
     */
    private final PercentLayoutHelper mHelper = new PercentLayoutHelper(this);

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Percents go in before the parent measure, which reads the children's params.
        mHelper.adjustChildren(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // RelativeLayout places the children while measuring, so the callers' values can go back.
        mHelper.restoreOriginalParams();
    }

    /**
     * The helper adjusts only children whose params are of this type.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {

        private final PercentLayoutHelper.PercentLayoutInfo mPercentLayoutInfo;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPercentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }

        /**
         * Params built in code start with every percent at -1, so the helper changes nothing for
         * them.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
            mPercentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();
        }

        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return mPercentLayoutInfo;
        }
    }
}
