/*
 * Builds a themed dialog whose body is a vertical stack in the middle_dialog layout, each new view
 * anchored below the previous one through mIdBelow. addViewBottom and the button setters share one
 * id counter and that anchor, while positive and negative buttons share a single row anchor so
 * they sit side by side. show() widens a lone button to the full width. setCancelable toggles the
 * outside-tap listener, the cancel button and the spacer together, and the showing flag lets
 * setUniqueInstance block a second show().
 */
package xyz.aldelix.longestgameever2.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;

/**
 * Prefabricated dialog using the application's dialog theme
 */
public class PrefabDialog extends Dialog
{
    /**
     * Two buttons at 48.75% each use 97.5% of the width and leave a 2.5% gap; a lone button is
     * widened to 100% in show().
     */
    private static final float TOP_MARGIN = 0.025f, HALF_WIDTH = 0.4875f, TOTAL_WIDTH = 1f;

    /**
     * Ids handed out to views without one start at 1 and grow by one per view; mIdBelow is the
     * view the next stacked view is placed under.
     */
    private int mIDsOnNewViews = 1, mIdBelow;

    /**
     * Scaled as 15 per 360 px of the smaller screen side in the constructor.
     */
    private static final float TEXT_SIZE = 15;

    /**
     * mStateButtonBelow stays 0 until the first button and then holds the id every later button is
     * placed below; 0 can mean "unset" because generated ids start at 1.
     */
    private int mStateButtonBelow = 0, mCountNegativeOrPositive = 0;

    private Button mPositiveButton, mLastNegativeOrPositiveButton;

    /**
     * Cleared in dismiss() and cancel(), set in show().
     */
    private final boolean[] mIsShowing = new boolean[]{false};

    private boolean mLockIfShowing = false;

    /**
     * Prefab dialog with a certain theme
     *
     * @param context   Context
     * @param themeResID Theme's id
     */
    private PrefabDialog(Context context, int themeResID)
    {
        super(context, themeResID);

        // Must come first: the setCancelable override below looks up views from this layout.
        setContentView(R.layout.prefab_dialog);

        // With no extra views, the first stacked view goes right under the main text.
        mIdBelow = R.id.main_text;

        setCancelable(true);

        TextView mainText = findViewById(R.id.main_text);
        // For a 1080 x 1920 screen the size is 1080 * 15 / 360 = 45 px.
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(OtherUtilityFunctions.getScreenWidth(context), OtherUtilityFunctions.getScreenHeight(context)) * TEXT_SIZE / 360f);
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public PrefabDialog(Context context)
    {
        this(context, R.style.main_dialogs);
    }

    /**
     * Appends a view under the current bottom view and makes it the new bottom.
     */
    public void addViewBottom(View view)
    {
        PercentRelativeLayout viewRoot = findViewById(R.id.middle_dialog);

        PercentRelativeLayout.LayoutParams lay = null;

        // Params of another type are discarded and replaced by wrap_content ones with the default
        // top margin.
        if (view.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams)
            lay = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();

        if (lay == null)
        {
            lay = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lay.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;
            view.setLayoutParams(lay);
        }

        viewRoot.addView(view);

        // The rule is added after addView but on the same params object the view holds, so it
        // still applies at the next layout pass.
        lay.addRule(RelativeLayout.BELOW, mIdBelow);

        int id = view.getId();

        // A view without an id gets the next generated one so later views can anchor to it.
        if (id == View.NO_ID)
            view.setId(id = mIDsOnNewViews++);

        mIdBelow = id;
    }

    /**
     * Sets positive button, {@link PrefabDialog#setText(String)} was called
     *
     * @param text     Text for the button, default text is "OK"
     * @param listener Click listener
     */
    @SuppressWarnings({"unused"})
    public void setPositiveButton(String text, View.OnClickListener listener)
    {

        mPositiveButton = new PrefabButton(getContext());

        PercentRelativeLayout.LayoutParams lay = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lay.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;

        // Params are set before the text so that PrefabButton.setText sees a wrap_content height
        // and recomputes the button height.
        mPositiveButton.setLayoutParams(lay);

        if (text == null || text.equals(""))
            mPositiveButton.setText(OtherUtilityFunctions.getStringID(getContext(), "ok"));
        else
            mPositiveButton.setText(text);

        lay.getPercentLayoutInfo().widthPercent = HALF_WIDTH;

        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The first button of either kind fixes the row under the current bottom view; a later one
        // reuses that anchor and lands on the same row. Example: with only the main text, positive
        // then negative both go below main_text, one right-aligned and one left-aligned.
        if (mStateButtonBelow == 0)
            lay.addRule(RelativeLayout.BELOW, mStateButtonBelow = mIdBelow);
        else
            lay.addRule(RelativeLayout.BELOW, mStateButtonBelow);

        // The caller's listener runs before the dialog closes, so it still sees the dialog's
        // views.
        mPositiveButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onClick(v);

            cancel();
        });

        PercentRelativeLayout viewRoot = findViewById(R.id.middle_dialog);

        viewRoot.addView(mPositiveButton);

        int id;
        // The button becomes the bottom view, so views added afterwards go below the button row.
        mPositiveButton.setId(id = mIDsOnNewViews++);

        mIdBelow = id;

        mLastNegativeOrPositiveButton = mPositiveButton;

        // show() counts on this: exactly one button means it takes the full width.
        mCountNegativeOrPositive++;
    }

    /**
     * Same as {@link PrefabDialog#setPositiveButton(String, View.OnClickListener)}
     */
    public void setPositiveButton()
    {
        setPositiveButton("", null);
    }

    /**
     * Same as {@link PrefabDialog#setPositiveButton(String, View.OnClickListener)}
     *
     * @param text text
     */
    public void setPositiveButton(String text)
    {
        setPositiveButton(text, null);
    }

    /**
     * Same as {@link PrefabDialog#setPositiveButton(String, View.OnClickListener)}
     * The button's text will be {@link OtherUtilityFunctions#getStringID(Context, String)} "ok"
     *
     * @param listener Click listener
     */
    public void setPositiveButton(View.OnClickListener listener)
    {
        setPositiveButton("", listener);
    }

    /**
     * Sets negative button, {@link PrefabDialog#setText(String)} was called
     *
     * @param text     Text for the button, default text is "Annuler"/"Cancel"
     * @param listener Click listener
     */
    @SuppressWarnings({"unused"})
    public void setNegativeButton(String text, View.OnClickListener listener)
    {
        Button b = new PrefabButton(getContext());

        PercentRelativeLayout.LayoutParams lay = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lay.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;

        b.setLayoutParams(lay);

        if (text == null || text.equals(""))
            b.setText(OtherUtilityFunctions.getStringID(getContext(), "annuler"));
        else
            b.setText(text);

        lay.getPercentLayoutInfo().widthPercent = HALF_WIDTH;

        lay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (mStateButtonBelow == 0)
            lay.addRule(RelativeLayout.BELOW, mStateButtonBelow = mIdBelow);
        else
            lay.addRule(RelativeLayout.BELOW, mStateButtonBelow);

        b.setOnClickListener(v -> {
            if (listener != null)
                listener.onClick(v);

            cancel();
        });

        PercentRelativeLayout viewRoot = findViewById(R.id.middle_dialog);

        viewRoot.addView(b);

        int id;
        b.setId(id = mIDsOnNewViews++);

        mIdBelow = id;

        mLastNegativeOrPositiveButton = b;

        mCountNegativeOrPositive++;
    }

    /**
     * Same as {@link PrefabDialog#setNegativeButton(String, View.OnClickListener)}
     * The button's text will be {@link OtherUtilityFunctions#getStringID(Context, String)} "annuler"
     */
    public void setNegativeButton()
    {
        setNegativeButton("", null);
    }

    /**
     * Same as {@link PrefabDialog#setNegativeButton(String, View.OnClickListener)}
     *
     * @param text Button's text
     */
    public void setNegativeButton(String text)
    {
        setNegativeButton(text, null);
    }

    /**
     * Same as {@link PrefabDialog#setNegativeButton(String, View.OnClickListener)}
     * The button's text will be {@link OtherUtilityFunctions#getStringID(Context, String)} "annuler"
     *
     * @param listener Click listener
     */
    public void setNegativeButton(View.OnClickListener listener)
    {
        setNegativeButton("", listener);
    }

    /**
     * Returns positive button
     *
     * @return Returns positive button
     */
    @SuppressWarnings({"unused"})
    public Button getPositiveButton()
    {
        return mPositiveButton;
    }

    /**
     * Set main text
     *
     * @param s Text
     */
    public void setText(String s)
    {
        TextView text = findViewById(R.id.main_text);

        // A null or empty text hides the main text instead of showing an empty line.
        if (s == null || s.isEmpty())
            text.setVisibility(View.GONE);
        else
        {
            ViewUtilityFunctions.setTextHTML(text, s);
            text.setClickable(true);
            // Lets HTML links in the text be tapped.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Sets the main text gravity
     *
     * @param gravity Gravity
     */
    public void setTextGravity(int gravity)
    {
        TextView textView = findViewById(R.id.main_text);

        textView.setGravity(gravity);
    }

    @Override
    public void show()
    {
        // Only blocks when setUniqueInstance(true) was called and the dialog has not been
        // dismissed or cancelled since.
        if (mLockIfShowing && mIsShowing[0])
            return;

        // With one button, the half width set by its setter is replaced with the full width.
        if (mCountNegativeOrPositive == 1)
            ((PercentRelativeLayout.LayoutParams) mLastNegativeOrPositiveButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = TOTAL_WIDTH;

        mIsShowing[0] = true;

        try
        {
            // Any exception thrown while showing ends the process.
            super.show();
        }
        catch (Exception ignored)
        {
            //Exit the app
            System.exit(0);
        }
    }

    @Override
    public void setCancelable(boolean flag)
    {
        // The cancel button, the spacer and the container are all in the layout set by the
        // constructor, so this override only works after setContentView.
        Button b = findViewById(R.id.cancel_button);
        View v = findViewById(R.id.fantome_padding);
        PercentRelativeLayout layout = findViewById(R.id.container);

        if (flag)
        {
            PrefabDialog me = this;
            // Cancels on a tap that starts and ends outside the children; the array lets the flag
            // be changed inside the listener.
            layout.setOnTouchListener(new View.OnTouchListener()
            {
                private boolean[] beingClicked = new boolean[]{false};

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Starts a possible outside tap only when the helper finds no child at
                            // the touch point.
                            if (!ViewUtilityFunctions.isChildContained(layout, (int) motionEvent.getX(), (int) motionEvent.getY()))
                                beingClicked[0] = true;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            beingClicked[0] = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (beingClicked[0])
                            {
                                // Sliding onto a child drops the pending outside tap.
                                if (ViewUtilityFunctions.isChildContained(layout, (int) motionEvent.getX(), (int) motionEvent.getY()))
                                    beingClicked[0] = false;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (beingClicked[0])
                            {
                                beingClicked[0] = false;
                                me.cancel();
                            }
                            // Called on every release so the container still reports clicks.
                            layout.performClick();
                            break;
                    }

                    // Returning true consumes every touch on the container.
                    return true;
                }
            });

            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(view -> cancel());

            // INVISIBLE keeps the spacer's room above the main text, which is anchored below it
            // next.
            v.setVisibility(View.INVISIBLE);

            ((PercentRelativeLayout.LayoutParams) findViewById(R.id.main_text).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.fantome_padding);
        }
        else
        {
            // Removes the outside-tap listener, the cancel button and the spacer's room.
            layout.setOnTouchListener(null);
            b.setVisibility(View.GONE);
            v.setVisibility(View.GONE);

            ((PercentRelativeLayout.LayoutParams) findViewById(R.id.main_text).getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
        }

        // Passing the flag on also lets the back key cancel the dialog or not.
        super.setCancelable(flag);
    }

    /**
     * If true, {@link PrefabDialog#show()} does nothing while this dialog is already showing
     *
     * @param flag Flag
     */
    @SuppressWarnings("unused")
    public void setUniqueInstance(boolean flag)
    {
        mLockIfShowing = flag;
    }

    @Override
    public void dismiss()
    {
        try
        {
            super.dismiss();
            // Cleared only after a successful dismiss; an IllegalArgumentException from
            // super.dismiss() ends the process instead.
            mIsShowing[0] = false;
        }
        catch (IllegalArgumentException ignore)
        {
            System.exit(0);
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();
        mIsShowing[0] = false;
    }

    /**
     * Standard error message about the application malfunction
     *
     * @param context Context
     */
    public static void displayErrorMessage(Context context)
    {
        PrefabDialog prefabDialog = new PrefabDialog(context);
        prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "generic_error_message"));
        // With no arguments the button shows the "ok" string and only closes the dialog.
        prefabDialog.setPositiveButton();
        prefabDialog.setCancelable(true);
        prefabDialog.show();
    }
}
