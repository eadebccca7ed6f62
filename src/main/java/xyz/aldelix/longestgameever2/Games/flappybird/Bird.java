/*
 * Moves the player's bird through a world 10 units wide and 14 high with y pointing up: nextTick
 * integrates the motion, onClick sets a fixed upward jump, and onHit stops it and spends a life,
 * marking it dead when the count reaches zero. Its collision size comes from GameObject as a
 * circle of the given radius.
 */
package xyz.aldelix.longestgameever2.Games.flappybird;

public class Bird extends GameObject {

    public static final float X_MIN = 0;
    public static final float X_MAX = 10;
    public static final float Y_MIN = 0;
    public static final float Y_MAX = 14;

    public static final float HIT_BOX_MODIFIER_RADIUS = .58f;
    public static final float DEFAULT_HEIGHT = 1.4f;
    public static final float DEFAULT_WIDTH = 1.f;
    public static final float RESTART_X_FROM_OBSTACLE = 5;
    public static final float RESTART_Y = Y_MAX / 2;
    public static final float Y_DEATH_DISPLAY = -.4f;
    public static final float START_X = X_MAX / 5.f;

    private float mSpeed = 0; //m/s
    private float mAcc = 0; //m/s^2
    private boolean mIsDead = false;

    private final int mGravity;
    private static final float GRAVITY = -75.f;
    private static final float SPEED_ON_ACCEL = 6.f;
    private int mLives;

    public Bird(float radius, float x, float y, int lives, int gravity) {
        super(radius, x, y);
        mLives = lives;
        mGravity = gravity;
    }

    public void nextTick(int millis) {
        float time = (float) millis * 1.f / 1000.f; //In seconds

        setY(getY() + 1.f / 2 * time * time * mAcc + mSpeed * time);
        mSpeed += time * mAcc;
        // Acceleration itself keeps falling, by 75 per second times gravity/100; with gravity 100
        // and 20 ms ticks it drops by 0.02*75 = 1.5 each tick.
        mAcc += time * GRAVITY * mGravity / 100.f;

        // Once its bottom passes below the display floor, the bird stops and is pinned so its
        // bottom sits exactly at Y_DEATH_DISPLAY.
        if (Y_DEATH_DISPLAY > getBottomBoundary()) {
            mSpeed = 0;
            mAcc = 0;
            setY(getHeight() /2 + Y_DEATH_DISPLAY);
        }
    }

    public void onClick() {
        if (!mIsDead) {
            mAcc = 0;
            mSpeed = SPEED_ON_ACCEL;
        }
    }

    public boolean isDead() {
        return mIsDead;
    }

    public float getAngle() {
        if (mIsDead)
            return 90;
        if (mSpeed > -2)
            return -45;
        if (mSpeed < -4)
            return 45;
        // Linear between the two clamps: speed -3 gives (-2+3)/2*90-45 = 0 degrees, while -2 maps
        // to -45 and -4 maps to 45.
        return (-2 - mSpeed) / 2.f * 90 + (- 45);
    }

    public void onHit() {
        mAcc = 0;
        mSpeed = 0;
        mLives--;
        if (mLives == 0)
            mIsDead = true;
    }

    public int getLives() {
        return mLives;
    }

    @Override
    public float getPrintingPositionY() {
        return Y_MAX - super.getTopBoundary();
    }

    @Override
    public float getPrintingPositionX() {
        return super.getLeftBoundary();
    }
}
