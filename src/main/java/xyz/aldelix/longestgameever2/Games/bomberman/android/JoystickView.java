/*
 * onTouchEvent turns each touch into an offset from the view's centre, clamps it to the base
 * circle, stores it in mKnobX and mKnobY and reports the angle and strength to the listener.
 * invalidate then makes onDraw paint the knob at that offset. Both circle sizes come from
 * halfSide, so they follow the view's current size.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A virtual joystick: a base circle and a knob that follows the finger inside it. Every touch
 * event gives the listener the angle in degrees, counter-clockwise from east (0 = E, 90 = N,
 * 180 = W, 270 = S), and the strength from 0 at the centre to 100 at the edge of the base.
 * Lifting the finger brings the knob back to the centre with a strength of 0.
 */
public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    /**
     * Radii as fractions of half the view's smaller side.
     */
    private static final float BASE_RATIO = 0.75f, KNOB_RATIO = 0.25f;

    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Offsets from the view's centre in pixels, 0 at rest, not absolute positions.
     */
    private float mKnobX, mKnobY;
    private OnMoveListener mListener;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaint.setColor(Color.argb(90, 0, 0, 0));
        mKnobPaint.setColor(Color.argb(170, 255, 255, 255));
    }

    public void setOnMoveListener(OnMoveListener listener) {
        mListener = listener;
    }

    /**
     * The smaller side keeps both circles inside the view; it is 0 before layout.
     */
    private float halfSide() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, halfSide() * BASE_RATIO, mBasePaint);
        canvas.drawCircle(cx + mKnobX, cy + mKnobY, halfSide() * KNOB_RATIO, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int action = event.getActionMasked();
        // Up and cancel act as a touch at the very centre, which reports strength 0 and angle 0.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dx = 0;
            dy = 0;
        }
        float radius = halfSide() * BASE_RATIO;
        double distance = Math.hypot(dx, dy);
        // The knob stays on the base's edge when the finger goes beyond it.
        if (distance > radius) {
            // Scales along the same line: with a radius of 75 px, a finger 150 px to the right
            // sets the knob at 75 px, strength 100.
            dx *= radius / distance;
            dy *= radius / distance;
            distance = radius;
        }
        mKnobX = dx;
        mKnobY = dy;
        invalidate();
        if (mListener != null) {
            // Screen y grows downwards, so it is negated to get 90 at the top.
            int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
            // Strength is truncated, 37.9 giving 37; radius is 0 before layout, and the test then
            // reports 0 instead of dividing by zero.
            mListener.onMove(angle < 0 ? angle + 360 : angle, radius > 0 ? (int) (100 * distance / radius) : 0);
        }
        // Returning true claims the gesture, so the later move and up events reach this view.
        return true;
    }
}
