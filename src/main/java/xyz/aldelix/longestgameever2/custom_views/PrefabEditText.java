/*
 * An EditText that styles itself for a light or dark background and sizes its text, side padding,
 * top margin and height as fractions of the screen width. The sizing is done by setDims, which
 * posts one deferred pass to the view's message queue. The constructors, setLines and setTextSize
 * each schedule that pass, and a flag keeps at most one pass pending at a time. A margin given
 * before the view has layout params is stored and applied by the next pass.
 */
package xyz.aldelix.longestgameever2.custom_views;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;

public class PrefabEditText extends AppCompatEditText {
    /**
     * Number of lines used to compute the height. It starts at 1 and is kept in step with
     * setLines.
     */
    private int mNbLines = 1;
    /**
     * Once this is true, the deferred pass no longer replaces the text size with the screen-width
     * default.
     */
    private boolean mTextSizeInitialized = false;
    private boolean mWaitingForResize = false;
    /**
     * The value -1 means no margin is stored. A margin requested before layout params exist is
     * held here until the posted pass applies it.
     */
    private int mMarginTopTemp = -1;
    private boolean mMarginTopExplicit = false;


    public PrefabEditText(Context context, boolean isLightTheme) {
        super(context);
        if (isLightTheme) {
            this.setBackground(getResources().getDrawable(R.drawable.edit_text));
        } else {
            this.setBackground(getResources().getDrawable(R.drawable.edit_text_background_dark));
        }
        this.setTextAppearance(getContext(), R.style.font_robot_medium);
        this.setTextColor(getResources().getColor(R.color.text_color));

        setDims();
        setLongClickable(false);
    }
    public PrefabEditText(Context context) {
        this(context,true);
    }

    /**
     * Changes the number of lines.
     *
     * @param lines number of lines
     */
    @Override
    public void setLines(int lines) {
        super.setLines(lines);

        // Only a real change triggers a relayout and a resize, so repeated calls with the same
        // count do nothing more than the superclass call.
        if (mNbLines != lines) {
            mNbLines = lines;
            requestLayout();
            setDims();
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Set before setDims so the posted pass keeps the caller's size instead of the width-based
        // default.
        mTextSizeInitialized = true;
        setDims();
    }

    public void setMarginTop(int marginTop) {
        // The explicit flag stops the posted pass from replacing this margin with the default one.
        mMarginTopExplicit = true;
        if (getLayoutParams() != null) {
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = marginTop;
        } else {
            mMarginTopTemp = marginTop;
        }
    }

    private void setDims() {
        if (!mWaitingForResize) {
            mWaitingForResize = true;
            // The work is deferred with post because layout params only exist once the view has a
            // parent. The casts below need MarginLayoutParams from that parent.
            post(() -> {

                int widthScreen = OtherUtilityFunctions.getScreenWidth(getContext());
                if (!mTextSizeInitialized) {
                    mTextSizeInitialized = true;
                    // Calls super to skip this class's override, which would set the flag and
                    // schedule another pass. Example: on a 1080 px wide screen, 1080 × 0.0416667 ≈
                    // 45 px.
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, widthScreen * TEXT_SIZE);
                }
                if (mMarginTopTemp != -1) {
                    ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = mMarginTopTemp;
                    mMarginTopTemp = -1;
                } else if (!mMarginTopExplicit) {
                    ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = (int) (widthScreen * MARGIN_TOP);
                }

                int paddingSide = (int) (widthScreen * PADDING_LEFT_RIGHT);
                this.setPadding(paddingSide, 0, paddingSide, 0);

                // The height is a width-based vertical allowance plus one line height per line.
                // For a 1080 px width, (int) 95.04 gives 95 px, and 2 lines of 50 px bring the
                // total to 195 px.
                getLayoutParams().height = ((int) (widthScreen * PADDING) + getLineHeight() * mNbLines);
                mWaitingForResize = false;
            });
        }
    }
    /**
     * Every constant is a fraction of the screen width in pixels.
     */
    private static final float TEXT_SIZE = 0.0416667f;
    private static final float PADDING = 0.088f;
    private static final float MARGIN_TOP = 0.025f;
    private static final float PADDING_LEFT_RIGHT = 0.025f;
}
