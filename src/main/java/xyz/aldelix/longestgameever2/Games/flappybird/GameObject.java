/*
 * Holds an object's centre and size in world units and tests whether it overlaps another object.
 * Each object is an axis-aligned box or, when built from a radius, a circle whose box is 2r
 * square. Boundaries are worked out from the centre on each call, so setX and setY move the
 * collider too. The printing methods map the box to a top-left corner, with y measured down from
 * the 14-unit top.
 */
package xyz.aldelix.longestgameever2.Games.flappybird;

public class GameObject {

    private final float mHeight;
    private final float mWidth;
    private boolean mIsSphereCollider;

    private float mSphereColliderRadius;
    private float mX;
    private float mY;

    public GameObject(float height, float width, float x, float y) {
        mHeight = height;
        mWidth = width;

        mX = x;
        mY = y;
    }

    /**
     * Marks the object as a circle; width and height are both the diameter, so radius 0.5 gives a
     * 1 by 1 box.
     */
    public GameObject(float radius, float x, float y) {
        mIsSphereCollider = true;
        mSphereColliderRadius = radius;
        mHeight = radius * 2;
        mWidth = mHeight;

        mX = x;
        mY = y;
    }

    public boolean isSphereCollider() {
        return mIsSphereCollider;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    //Collider functions
    public float getBottomBoundary() {
        return mY - mHeight / 2;
    }

    public float getTopBoundary() {
        return mY + mHeight / 2;
    }

    public float getLeftBoundary() {
        return mX - mWidth / 2;
    }

    public float getRightBoundary() {
        return mX + mWidth / 2;
    }

    public float getSphereRadiusCollider() {
        return mSphereColliderRadius;
    }

    /**
     * Circle pairs compare the centre distance with the summed radii using a strict test, so
     * touching circles don't collide; the box tests are strict the other way, so boxes sharing an
     * edge do collide.
     */
    public boolean collides(GameObject gameObject) {
        if (mIsSphereCollider && gameObject.isSphereCollider()) {
            return Math.pow(getX() - gameObject.getX(), 2) + Math.pow(getY() - gameObject.getY(), 2) <
                    Math.pow(mSphereColliderRadius + gameObject.getSphereRadiusCollider(), 2);
        } else if (mIsSphereCollider) {
            // A circle hits a box when any box corner lies strictly inside it, or failing that
            // when the circle's own square box overlaps the box.
            if (Math.pow(getY() - gameObject.getBottomBoundary(), 2) + Math.pow(getX() - gameObject.getLeftBoundary(), 2) < Math.pow(mSphereColliderRadius, 2))
                return true;//Bottom left corner collides

            if (Math.pow(getY() - gameObject.getTopBoundary(), 2) + Math.pow(getX() - gameObject.getLeftBoundary(), 2) < Math.pow(mSphereColliderRadius, 2))
                return true;//Top left corner collides

            if (Math.pow(getY() - gameObject.getTopBoundary(), 2) + Math.pow(getX() - gameObject.getRightBoundary(), 2) < Math.pow(mSphereColliderRadius, 2))
                return true;//Top Right corner collides

            if (Math.pow(getY() - gameObject.getBottomBoundary(), 2) + Math.pow(getX() - gameObject.getRightBoundary(), 2) < Math.pow(mSphereColliderRadius, 2))
                return true;//Bottom right corner collides

            //Bounding boxes overlap
            return !(getLeftBoundary() > gameObject.getRightBoundary() ||
                    getRightBoundary() < gameObject.getLeftBoundary() ||
                    getTopBoundary() < gameObject.getBottomBoundary() ||
                    getBottomBoundary() > gameObject.getTopBoundary());


        } else if (gameObject.isSphereCollider()) {
            // Box against circle swaps the roles so the circle branch above does the work.
            return gameObject.collides(this);
        } else { //None is sphere collider
            return !(getLeftBoundary() > gameObject.getRightBoundary() ||
                    getRightBoundary() < gameObject.getLeftBoundary() ||
                    getTopBoundary() < gameObject.getBottomBoundary() ||
                    getBottomBoundary() > gameObject.getTopBoundary());
        }
    }

    /**
     * Moves the object by one frame; objects that do not move keep this.
     */
    public void nextTick(int deltaTimeInMs) {
    }

    public float getPrintingPositionX() {
        return getLeftBoundary();
    }

    public float getPrintingPositionY() {
        // World y grows upward while drawing y grows downward, so an object whose top is at 14
        // prints at 0.
        return 14.f - getTopBoundary();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares position and size only, not collider type or radius.
        return obj instanceof GameObject && ((GameObject) obj).mX == mX
                && ((GameObject) obj).mY == mY && ((GameObject) obj).mHeight == mHeight
                && ((GameObject) obj).mWidth == mWidth;
    }
}
