package xyz.aldelix.longestgameever2.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * Same as {@link PrefabButton} with proposition of timer an click counter above it.
 *
 * This class supports the auto-clicker detection feature.
 */
public class PrefabButtonWithCounters extends RelativeLayout
{
    /**
     * Both are fractions of the screen width; 1080 px gives 30 px text and a 24 px top margin.
     */
    private static final float TEXT_SIZE = 0.0277777778f,
            MARGIN_TOP_BUTTON = 0.022222223f;

    private final TextView mTimer, mClicks;

    private final PrefabButton mButton;

    /**
     * If the auto clicker fraud detection is enabled or not.
     */
    private boolean mHasAutoClickerFraudDetection = false,
    /**
     * If the auto clicker fraud detection is initialized or not. This variable is to avoid adding two times the same event to the button.
     */
    mHasAutoClickerFraudDetectionInitialized = false;


    private static final DecimalFormat TIME_LEFT_FORMAT = new DecimalFormat("0.00");

    public PrefabButtonWithCounters(Context context)
    {
        this(context, null);
    }

    public PrefabButtonWithCounters(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mTimer = new TextView(context);
        mClicks = new TextView(context);

        mButton = new PrefabButton(context);

        mTimer.setTextColor(getResources().getColor(R.color.text_color));
        mClicks.setTextColor(getResources().getColor(R.color.text_color));

        mTimer.setBackground(getResources().getDrawable(R.drawable.time));
        mClicks.setBackground(getResources().getDrawable(R.drawable.clicks));

        // Counters stay hidden until setTimer or setClicks is called.
        mTimer.setVisibility(GONE);
        mClicks.setVisibility(GONE);

        mTimer.setGravity(Gravity.CENTER);
        mClicks.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lay1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        addView(mButton, lay1);

        // The fixed id lets the timer align its right edge to the button. Ids resolve within this
        // layout only, so every instance can use the same one.
        mButton.setId(BUTTON_ID);

        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lay.addRule(RelativeLayout.ALIGN_RIGHT, BUTTON_ID);

        addView(mTimer, lay);
        // The click counter has no rules, so it sits at the layout's top-left.
        addView(mClicks);

        int screenWidth = OtherUtilityFunctions.getScreenWidth(context);

        // lay1 is the object already attached to the button, so the margin applies at the next
        // layout pass.
        lay1.setMargins(0, (int) (screenWidth * MARGIN_TOP_BUTTON),0,0);

        mTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * TEXT_SIZE);
        mClicks.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * TEXT_SIZE);
    }

    private final static int BUTTON_ID = 121212;

    public void setTimer(long timeInMilliseconds)
    {
        // The text is set on the UI thread, so callers may be on other threads. Two decimals: 1234
        // ms shows "1.23".
        ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> {
            mTimer.setVisibility(VISIBLE);
            mTimer.setText(TIME_LEFT_FORMAT.format((float) timeInMilliseconds / 1000f));
        });
    }

    /**
     * Same as {@link PrefabButtonWithCounters#setTimer(long)} with the possibility to choose if seconds or milliseconds should be displayed
     *
     * @param timeInMilliseconds Time to be displayed
     * @param ignoreMilliSeconds If we ignore milliseconds or not
     */
    public void setTimer(long timeInMilliseconds, boolean ignoreMilliSeconds)
    {
        if (ignoreMilliSeconds)
        {
            // Integer division drops the milliseconds: 1999 ms shows "1".
            ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> {
                mTimer.setVisibility(VISIBLE);
                mTimer.setText(String.valueOf(timeInMilliseconds / 1000));
            });
        }
        else
            setTimer(timeInMilliseconds);
    }

    public void removeTimer()
    {
        mTimer.setVisibility(GONE);
    }

    public TextView getTimer()
    {
        return mTimer;
    }

    public void setClicks(int clicks)
    {
        ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> {
            mClicks.setVisibility(VISIBLE);
            mClicks.setText(String.valueOf(clicks));
        });
    }

    public void removeClicks()
    {
        mClicks.setVisibility(GONE);
    }

    /**
     * Same than {@link PrefabButton}, this class redirects onTouch events.
     *
     * @return The button
     */
    public PrefabButton getButton()
    {
        return mButton;
    }

    /**
     * Parameters for the auto clicker detection:
     * clicks per second above which the user is banned, and number of repeated clicks at the exact same spot leading to a ban
     */
    private static int CLICK_PER_SECOND_BAN = 22,
            BAN_CLICK_SAME_SPOT = 5;

    /**
     * Enables auto clicker and fake press detection
     *
     * @param autoClickerFraudDetection If the auto clicker fraud detection should be turned on or off
     */
    public void setAutoClickerFraudDetection(boolean autoClickerFraudDetection)
    {
        mHasAutoClickerFraudDetection = autoClickerFraudDetection;

        // Listeners are added only once; later calls change only the flag, which the per-second
        // check reads on every press.
        if (!mHasAutoClickerFraudDetectionInitialized)
        {
            mHasAutoClickerFraudDetectionInitialized = true;

            //Check if multiple click at same location
            mButton.addOnTouchEvents(new OnTouchListener()
            {
                // -1 means no press has been recorded yet.
                float lastX = -1, lastY = -1;

                int countClickSameSpot = 0;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (lastX == motionEvent.getX() && lastY == motionEvent.getY())
                        {
                            // The post-increment compares the old count, so the dialog opens on
                            // the sixth repeat at the exact same coordinates, i.e. seven identical
                            // presses. The count then passes 5, so it fires once per streak.
                            if (countClickSameSpot++ == BAN_CLICK_SAME_SPOT && mHasAutoClickerFraudDetection)
                                banDialog(getContext());
                        }
                        else
                        {
                            countClickSameSpot = 0;
                            lastX = motionEvent.getX();
                            lastY = motionEvent.getY();
                        }
                    }

                    // Must return true; the chained button listener only runs when this one
                    // returns true.
                    return true;
                }
            });

            //Check number click per second
            mButton.addOnTouchEvents(ViewUtilityFunctions.createOnTouchListener(() -> {
                        if (mHasAutoClickerFraudDetection)
                        {
                            // The first press only starts the window and is not counted.
                            if (mFirstClickTimeStamp == -1)
                                mFirstClickTimeStamp = System.currentTimeMillis();
                            else
                            {
                                mNumberClick++;

                                // After 44 counted presses, a window shorter than 2000 ms means an
                                // average above 22 per second. The count and window restart either
                                // way.
                                if (mNumberClick == (CLICK_PER_SECOND_BAN * 2))
                                {
                                    if (System.currentTimeMillis() - mFirstClickTimeStamp < 2000)
                                        banDialog(getContext());

                                    mNumberClick = 0;
                                    mFirstClickTimeStamp = System.currentTimeMillis();
                                }
                            }
                        }
                    },
                    null, null));
        }
    }

    private long mFirstClickTimeStamp = -1;
    private int mNumberClick = 0;

    /**
     * The dialog cannot be cancelled, and its only button disconnects the user.
     */
    private static void banDialog(Context context)
    {
        PrefabDialog prefabDialog = new PrefabDialog(context);
        prefabDialog.setCancelable(false);
        prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "ban_autoclicker"));
        prefabDialog.setPositiveButton(OtherUtilityFunctions.getStringID(context, "ban_autoclicker_ack"),v -> Home.disconnect(context));
        prefabDialog.show();
    }
}
