/*
 * Static helpers for views: HTML text with optional inline images, keyboard hiding, hit tests of
 * points against views, view ID generation, a press-tracking touch listener, context-to-activity
 * unwrapping and density conversions. The image form of setTextHTML reads its context from
 * GameManager's game state, so it needs the game manager to be initialised.
 */
package xyz.aldelix.longestgameever2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;

public class ViewUtilityFunctions {

    private ViewUtilityFunctions() {
    }

    public static void setTextHTML(final TextView v, final String html) {
        // Images are resolved only when the HTML has an img tag and the game manager is
        // initialised, sized to the screen width; otherwise the text is set without an image
        // getter.
        if (html.contains("<img ") && GameManager.isInit()) {
            setTextHTML(v, html, OtherUtilityFunctions.getScreenWidth(GameManager.getInstance().getGameState().getContext()));
        } else {
            v.setText(Html.fromHtml(UtilityFunctions.evalTextForHtml(html)));
        }
    }

    public static void setTextHTML(final TextView v, final String html, final int imageWidth) {
        final Context c = GameManager.getInstance().getGameState().getContext();
        v.setText(Html.fromHtml(
                UtilityFunctions.evalTextForHtml(html),
                new UtilityFunctions.ImageGetter(c.getResources(), c.getPackageName(), html,
                        imageWidth), null), null);
    }


    public static void closeKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Checks if the given screen coordinates are inside the visible area of the view.
     *
     * @param v view
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @return true if the coordinates are contained in the global visible rectangle of the view
     * @see View#getGlobalVisibleRect(Rect)
     */
    public static boolean isViewContainedParent(View v, int x, int y) {
        final Rect globalR = new Rect();
        v.getGlobalVisibleRect(globalR);
        return globalR.contains(x, y);
    }

    /**
     * True as soon as any direct child's visible rectangle in screen coordinates holds the point;
     * deeper descendants are not checked, and a group with no children gives false.
     */
    public static boolean isChildContained(ViewGroup v, int x, int y) {
        for (int i = 0; i < v.getChildCount(); i++) {
            final Rect globalR = new Rect();
            final View v2 = v.getChildAt(i);
            v2.getGlobalVisibleRect(globalR);
            if (globalR.contains(x, y)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike the global checks, x and y are in the view's own coordinates, and points on the edges
     * count as inside.
     */
    public static boolean isViewContained(View v, int x, int y) {
        return x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight();
    }


    /**
     * Counter for the pre-17 path; starting at 1 means 0 is never returned.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /*
     * View.generateViewId() is only available from API 17, so older versions use a local counter
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // compareAndSet fails and the loop retries if another thread moved the counter
                // meanwhile, so each caller gets a distinct value until it wraps from 0x00FFFFFF
                // back to 1.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }


    /**
     * Delegates without performClick. Arguments map by position: the first runs on release inside
     * the view, the second on cancel or drag out, the third on press.
     */
    public static View.OnTouchListener createOnTouchListener(Runnable run, Runnable after,
                                                             Runnable before) {
        return createOnTouchListener(run, after, before, false);
    }

    public static View.OnTouchListener createOnTouchListener(Runnable runAfter,
                                                             Runnable run,
                                                             Runnable runBefore,
                                                             boolean doPerformClick) {
        // One-element array so the lambda can change the pressed state; each listener gets its
        // own.
        final boolean[] pressed = new boolean[]{false};
        return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed[0] = true;
                    if (runBefore != null) {
                        runBefore.run();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts only if the press was not cancelled or dragged out before
                    // it.
                    if (pressed[0]) {
                        if (doPerformClick) {
                            v.performClick();
                        }
                        pressed[0] = false;
                        if (runAfter != null) {
                            runAfter.run();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed[0] = false;
                    if (run != null) {
                        run.run();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed[0]) {
                        // Leaving the view's bounds while pressed ends the press and runs the
                        // cancel action once; later moves do nothing until the next ACTION_DOWN.
                        if (!isViewContained(v, (int) event.getX(), (int) event.getY())) {
                            pressed[0] = false;
                            if (run != null) {
                                run.run();
                            }
                        }
                    }
                    break;
            }
            // Returning true for every event consumes the whole gesture, so the view's own click
            // handling only runs through performClick when doPerformClick is set.
            return true;
        };
    }


    // Converts Context to Activity.
    public static Activity getActivity(Context context) {
        // Walks the chain of base contexts until an Activity is found; returns null when the chain
        // reaches a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int getScreenHeightInDP(Activity a) {
        final DisplayMetrics displaymetrics = a.getResources().getDisplayMetrics();
        final float density = displaymetrics.density;
        // Pixels are divided by density and rounded: 2400 px at density 2.75 gives 872.7, returned
        // as 873 dp.
        final int heightPixels = Math.round(displaymetrics.heightPixels / density);
        return heightPixels;
    }


    public static int convertDpToPx(Context context, float dp) {
        // The cast truncates: 10 dp at density 2.75 gives 27.5, returned as 27 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isEventContained(float left, float top, float right, float bottom,
                                           float eventX, float eventY) {
        // The comparisons are strict, so points on the edges count as outside, unlike
        // isViewContained.
        return eventX > left && eventX < right && eventY > top && eventY < bottom;
    }
}
