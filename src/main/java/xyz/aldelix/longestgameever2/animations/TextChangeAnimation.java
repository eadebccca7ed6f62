/*
 * Counts a number shown in a TextView from an old value to a new one, writing each frame as prefix
 * + formatted number + suffix.
 */
package xyz.aldelix.longestgameever2.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.text.DecimalFormat;

public class TextChangeAnimation extends Animation {

    private final TextView mView;
    private final String mBefore;
    private final double mNewVal;
    private final double mStartVal;
    private final String mAfter;
    private final DecimalFormat mFormat;


    public TextChangeAnimation(TextView view, double oldVal, double newVal, String before, String after, int decimalAfterPoint){
        StringBuilder format = new StringBuilder("#");
        // Zero or negative decimals keep the pattern "#", which gives a whole number. For n>0 the
        // pattern is "0." followed by n zeros, so 2 gives "0.00", which forces a leading zero and
        // exactly n decimals.
        if (decimalAfterPoint > 0){
            format = new StringBuilder("0.");
            for (int i=0;i<decimalAfterPoint;i++)
                format.append("0");
        }

        mFormat = new DecimalFormat(format.toString());
        mView = view;
        mAfter = after;
        mBefore = before;
        mNewVal = newVal;
        mStartVal = oldVal;
    }

    public TextChangeAnimation(TextView view, double oldVal, double newVal, String before, String after){
        this(view, oldVal, newVal, before, after, 0);
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Linear interpolation: with old 0, new 100 and interpolatedTime 0.333, the value is 33.3,
        // shown as "33" with 0 decimals or "33.30" with 2.
        double newVal = mStartVal + (mNewVal - mStartVal) * interpolatedTime;
        mView.setText(mBefore + mFormat.format(newVal) + mAfter);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
