package xyz.aldelix.longestgameever2.custom_views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.VibrateHandler;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Pair;

/**
 * Custom prefabricated button made with the large button images
 * It is a subclass of {@link AppCompatButton}.
 */
public class PrefabButton extends androidx.appcompat.widget.AppCompatButton
{
    /**
     * Proportion of the smallest screen dimension added to the text height to get the button's height.
     * */
    private static final float PADDING = 0.088f;

    /**
     * Text size.
     * */
    private static final float TEXT_SIZE = 1/24f;

    /**
     * Margin top
     * */
    public static final float MARGIN_TOP = 0.025f;

    /**
     * Proportion of the screen width considered for its minimal width
     * */
    private static final float MINIMAL_WIDTH = 0.25f;

    /**
     * Proportion of the picture width for the box of the text to fit into before resizing
     * */
    private static final float TEXT_BOX_WIDTH_PROPORTIONAL = 0.824f;

    private final Drawable mImage, mDarkenImage;

    private boolean mResizing = false, mMarginTop = true;

    private View.OnTouchListener mOnTouch;

    public PrefabButton(Context context)
    {
        this(context, null);
    }

    public PrefabButton(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public PrefabButton(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);

        // Removes the button's default text transformation, so the text keeps the case it was
        // given.
        setTransformationMethod(null);

        setTextAppearance(getContext(), R.style.font_prefabbutton);

        setGravity(Gravity.CENTER);

        setTextColor(getResources().getColor(R.color.text_color));

        mImage = context.getResources().getDrawable(R.drawable.button_large_normal);
        mDarkenImage = context.getResources().getDrawable(R.drawable.button_large_selected);

        setBackground(mImage);

        mOnTouch = setBackgroundTouchListener();

        setOnTouchListener(mOnTouch);

        // Text size is 1/24 of the smaller screen dimension, so it matches in portrait and
        // landscape; for 1080x1920 that is 45 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TEXT_SIZE * Math.min(OtherUtilityFunctions.getScreenWidth(context),OtherUtilityFunctions.getScreenHeight(context)));
    }

    /**
     * Add other onTouch events while keeping the color behavior of the button when pressed
     * @param onTouchListener Other onTouch event
     */
    public void addOnTouchEvents(OnTouchListener onTouchListener)
    {
        // A null mOnTouch (after setOnTouchListener(null)) is rebuilt so the pressed-color
        // behavior is kept. The chain uses &&, so the older listeners run only if the new one
        // returns true.
        OnTouchListener temp = mOnTouch == null ? setBackgroundTouchListener() : mOnTouch;

        //Order matters so put the given onTouchListener first
        setOnTouchListener(mOnTouch = ((view, motionEvent) -> onTouchListener.onTouch(view, motionEvent) && temp.onTouch(view, motionEvent)));
    }

    /**
     * Overload View method; Sets the onTouch event
     * @param onTouchListener On touch listener
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener)
    {
        // Keeps mOnTouch equal to the installed listener, so addOnTouchEvents always chains onto
        // what is really attached.
        mOnTouch = onTouchListener;
        super.setOnTouchListener(onTouchListener);
    }

    /**
     * Overload View method; recomputes the height from the text when the height is wrap_content.
     * @param params LayoutParams of the button
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);

        // A fixed height set by the caller is kept; only wrap_content heights are recomputed from
        // the text.
        if (!getText().equals("") && params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            setHeight();
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // Every setText, including those TextView makes itself, goes through the markup and height
        // path below, with resize off.
        setText(text, type, false);
    }

    @SuppressWarnings("deprecation")
    public void setText(CharSequence text, BufferType type, boolean resize)
    {
        String temp = text.toString();

        // Vibration markers are taken out of the text and their effect becomes an extra touch
        // listener. Each such call chains one more listener; earlier ones stay.
        if (VibrateHandler.hasVibrations(temp))
        {
            Pair vibrateEffect = VibrateHandler.getVibrateEffect(temp);
            text = (CharSequence) vibrateEffect.getLeft();
            Pair highOrLowEnd = (Pair) vibrateEffect.getRight();
            Runnable runnable = (Runnable) highOrLowEnd.getLeft();

            // The effect runs on its own thread: an on/off one loops until interrupted, which the
            // end of the press does.
            final Thread[] vibrating = {null};
            Runnable stop = () -> {
                if (vibrating[0] != null) vibrating[0].interrupt();
            };
            addOnTouchEvents(ViewUtilityFunctions.createOnTouchListener(stop, stop,
                    () -> (vibrating[0] = new Thread(runnable)).start()));
        }

        Context context = getContext();

        String textHTMLFormatted = UtilityFunctions.evalTextForHtml(text.toString());

        // The raw text, not the HTML-formatted one, is searched for image tags.
        String tempFinal = text.toString();

        Html.ImageGetter image = null;

        if (tempFinal.contains("<img "))
        {
            // Images are sized from the smaller screen dimension, like the text.
            image = new UtilityFunctions.ImageGetter
                    (context.getResources(), context.getPackageName(),
                            tempFinal, Math.min(OtherUtilityFunctions.getScreenWidth(context), OtherUtilityFunctions.getScreenHeight(context)));
        }

        Spanned finalText = Html.fromHtml(textHTMLFormatted, image, null);

        super.setText(finalText, type);

        // With resize on, the height is forced to wrap_content so the check below recomputes it.
        if (resize && getLayoutParams() != null)
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (text.length() != 0 && getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
            setHeight();
    }

    /**
     * Recomputes the height to fit the laid-out text. The work is posted so getWidth() returns the
     * measured width; calls made while a pass is pending are dropped.
     */
    private void setHeight()
    {
        int width;

        // Avoid stacking several resize passes while one is already posted
        if (!mResizing)
        {
            mResizing = true;
            width = Math.min(OtherUtilityFunctions.getScreenWidth(getContext()), OtherUtilityFunctions.getScreenHeight(getContext()));
        }
        else
            return;

        post(() -> {
            mResizing = false;

            // With the margin flag on, the layout params must be MarginLayoutParams.
            if (mMarginTop)
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = (int) (width * MARGIN_TOP);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            int textSize = (int) getTextSize();

            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // The text may use 82.4% of the button width; a 500 px button gives 412 px.
            int roomForText = (int) (getWidth() * TEXT_BOX_WIDTH_PROPORTIONAL);

            if (roomForText < 0)
                throw new Error("sth occurred... text room width = " + roomForText + " must be >= 0");

            StaticLayout staticLayout = new StaticLayout(getText(), textPaint,
                    roomForText, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            // Height is the text height plus 8.8% of the smaller screen dimension; for 1080 that
            // is 95 px plus the text.
            layoutParams.height = (int) (width * PADDING) + staticLayout.getHeight();

            // 2 corresponds to max lignes authorized
            if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && staticLayout.getHeight() < textSize * 2)
                layoutParams.width = (int) Math.max(roomForText, (MINIMAL_WIDTH) * width);

            // The parent must lay out again for the changed params to take effect.
            if (getParent() != null)
                getParent().requestLayout();
        });
    }

    /**
     * Remove default margin-top of 2.5% relative to the screen width from the layout's attributes
     * */
    public void removeMarginTop()
    {
        // The flag also stops later height passes from setting the margin again.
        mMarginTop = false;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
    }

    /**
     * Add given margin-top of 2.5% relative to the screen width from the layout's attributes
     * */
    public void addDefaultMarginTop()
    {
        mMarginTop = true;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // 2.5% of the smaller screen dimension; 1080 gives 27 px.
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) (Math.min(OtherUtilityFunctions.getScreenWidth(getContext()), OtherUtilityFunctions.getScreenHeight(getContext())) * PrefabButton.MARGIN_TOP);
    }

    /**
     * "Bypassing bounds" of the button
     * @param textSize Text size
     * @param text Text
     * @param widthPixel Width of the area on which text will be displayed
     * @return Returns the number of line needed to display the text
     */
    public static int computeNbLines(int textSize, String text, int widthPixel)
    {
        // Line count is the single-line text width over the area width, rounded up, with no word
        // wrapping; 900 px of text in 400 px gives 3, and empty text gives 0.
        Rect rect = new Rect();
        Paint p = new Paint();
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), rect);
        return (int) Math.ceil(rect.width() / (float) widthPixel);
    }

    /**
     * OnTouch listener for the button. Manages its color while the user interacts with it
     */
    private OnTouchListener setBackgroundTouchListener()
    {
        return ViewUtilityFunctions.createOnTouchListener(
                // Finger down
                () -> {
                    setBackground(mImage);
                    // Click counters are updated only once a game state exists, so the button also
                    // works on screens reached before that.
                    if (GameManager.isInit() && GameManager.getInstance().isGameStateDefined())
                    {
                        GameState gameState = GameManager.getInstance().getGameState();
                        gameState.getAchievementManager().addClickButton();
                        gameState.getQuestManager().addButtonClicker();
                    }
                },
                // Finger up: touch up AND touch move
                () -> setBackground(mImage),
                // Finger down: touch move
                () -> setBackground(mDarkenImage),
                true);
    }

}
