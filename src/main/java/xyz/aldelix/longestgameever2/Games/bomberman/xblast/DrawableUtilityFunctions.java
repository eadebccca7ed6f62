/*
 * Converts drawables to bitmaps and gives a view a pressed-state background. A touch-down swaps in
 * the pressed bitmap; a touch-up fires the view's click, then a timer restores the normal bitmap
 * on the UI thread after a short delay. When no pressed bitmap is given, a darkened copy of the
 * normal one is used instead.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class DrawableUtilityFunctions {

    public static final int BUTTON_CLICK_TIME_AFTER_RELEASE_ANIMATION = 150;


    /**
     * A BitmapDrawable hands back its own bitmap. Other drawables are drawn onto a new bitmap at
     * their intrinsic size. A non-positive size, such as the -1 a color drawable reports, is
     * raised to 1 because createBitmap rejects it.
     */
    public static Bitmap drawableToBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }

        final Bitmap bitmap;

        int width = d.getIntrinsicWidth();
        if(width <= 0) { width = 1;}

        int height = d.getIntrinsicHeight();
        if(height <= 0) { height = 1; }

        bitmap = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    public static Bitmap setButtonBackground(final View button, final Bitmap normal, final Bitmap onClicked
            , final Activity activity) {

        final Bitmap realOnClicked;
        // The copy is made mutable because darkenBitMap draws into it through a Canvas.
        realOnClicked = onClicked == null ? normal.copy(
                        Bitmap.Config.ARGB_8888, true) : onClicked;

        if(onClicked == null) {
            darkenBitMap(realOnClicked);
        }

        button.setBackground(new BitmapDrawable(normal));

        // The listener returns true and so consumes every event, which is why the click is fired
        // by hand on release.
        button.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    button.setBackground(new BitmapDrawable(realOnClicked));
                    break;

                case MotionEvent.ACTION_UP:
                    view.performClick();

                    // TimerTask runs off the UI thread, so the background change is posted back
                    // with runOnUiThread.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(() -> button.setBackground(new BitmapDrawable(normal)));
                        }
                    },BUTTON_CLICK_TIME_AFTER_RELEASE_ANIMATION);
            }

            return true;
        });

        // This returns the argument, so it is null when the darkened copy was built.
        return onClicked;
    }

    public static Bitmap setButtonBackground(final View button, final Bitmap normal
            , final Activity activity) {
        return setButtonBackground(button , normal ,null ,activity);
    }

    public static void darkenBitMap(Bitmap bm) {
        Canvas can = new Canvas(bm);

        Paint paint = new Paint(Color.BLACK);
        // The filter scales each RGB channel by 0xBF/0xFF and adds nothing, so a channel value of
        // 200 becomes about 150.
        paint.setColorFilter(new LightingColorFilter(0xFFBFBFBF, 0x000000));

        can.drawBitmap(bm, new Matrix(), paint);

    }

}
