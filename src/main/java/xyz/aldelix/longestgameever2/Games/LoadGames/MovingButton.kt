/*
 * Runs a hold-to-win mini game in which a square image bounces around a transparent surface
 * layered over the game screen, and the player must keep a finger on it until a countdown ends.
 * The outer game parses its arguments, builds the start and countdown buttons, and owns the win
 * and loss outcome. The inner GameView moves and draws the image on its own thread and reports
 * touches back. A run goes start button, then GameView.startGame, then a press on the image that
 * calls startCountDown, then gameEnd, which is reached through the timer finishing, the finger
 * leaving the image, or the image moving out from under a still finger.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Build
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import java.text.DecimalFormat
import java.util.Random

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.DrawableUtilityFunctions
import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.Games.GamePlayFragment
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.R
import xyz.aldelix.longestgameever2.ViewUtilityFunctions
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation
import xyz.aldelix.longestgameever2.boosts.BoostElement
import xyz.aldelix.longestgameever2.boosts.BoostType
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout
import xyz.aldelix.longestgameever2.custom_views.PrefabButton
import xyz.aldelix.longestgameever2.home.Home

/**
 * Un bouton qui se déplace
 *
 * Argument :
 *  - time spe pendant lequel il faut appuyer
 *  - image
 *  - speed pour la vistesse du boutons (default 100)
 */
class MovingButton : Game() {

    /**
     * Full-size overlay added to mParent in startGame and removed again in onGameEnd.
     */
    private var mGameView: GameView? = null
    private var mStartButton : PrefabButton? = null
    private var mCountDownButton : PrefabButton? = null
    /**
     * Kept so a loss can stop the countdown text animation before the buttons are swapped back.
     */
    private var mCountDownAnim: Animation? = null
    /**
     * Layout that holds the overlay: the boss layout itself, or the root of the shared play
     * fragment otherwise.
     */
    private var mParent: PercentRelativeLayout? = null

    private var mCountDownTimer : CountDownTimer? = null

    /**
     * Two decimals always, so a boosted time of 3.5 shows as 3.50.
     */
    private val TIME_LEFT_FORMAT = DecimalFormat("0.00")

    override fun startGame() {
        // Arguments are "time##image" or "time##image##speed"; a missing speed falls back to 100.
        val split = args!!.split("##")

        val view = rootView.findViewById<TextView>(R.id.main_text)
        val bubble = rootView.findViewById<LinearLayout>(R.id.bubble)
        val a = activity as Activity
        mParent = if (isBoss) {
                rootView.findViewById(R.id.main_layout) as PercentRelativeLayout
            } else {
                ((a as Home).getPagerAdapter().getItem(2) as GamePlayFragment)
                        .rootView as PercentRelativeLayout
            }

        val time = split[0].toDouble()
        val image = split[1]
        val speed = if (split.size > 2) split[2].toFloat() else 100f
        mGameView = GameView(speed, image, time, a)
        // Layout params of -1 make the surface fill the parent, so bounce limits are the parent's
        // size.
        mParent!!.addView(mGameView, PercentRelativeLayout.LayoutParams(-1, -1))

        // Posted so the bubble has been measured and its width is known when the text is laid out.
        bubble.post { setTextForMainText(text, view, bubble.width) }

        mCountDownButton = PrefabButton(a)
        mCountDownButton!!.visibility = View.GONE
        bubble.addView(mCountDownButton)

        mStartButton = PrefabButton(a)
        mStartButton!!.setText(OtherUtilityFunctions.getStringID(a, "start"))
        // The raw time is passed on, and the boost is applied only when the time is shown or
        // counted.
        mStartButton!!.setOnClickListener { startGame(time) }
        bubble.addView(mStartButton)

        UtilityFunctions.setDialogSize(bubble, rootView.findViewById(R.id.middle_bubble))
    }

    fun getTimeWithBoost(timeWithoutBoost : Double) : Double {
        return BoostElement.applyBoost(timeWithoutBoost, BoostType.getBoost(BoostType.BOOST_ID_TIME_MAIN_GAME).boostBonus)
    }

    fun startGame(timeWithoutBoost : Double) {
        // Swiping to other pages is turned off while a non-boss run is active, and turned back on
        // by a loss or onGameEnd.
        if (!isBoss) GameManager.getInstance().gameState.setMainGameSweapableness(false)
        mGameView!!.startGame()
        mStartButton!!.visibility = View.GONE
        mCountDownButton!!.visibility = View.VISIBLE
        // The boosted time is only shown here; counting starts on the first press on the image.
        mCountDownButton!!.text = TIME_LEFT_FORMAT.format(getTimeWithBoost(timeWithoutBoost))
    }

    /**
     * Called from GameView on ACTION_DOWN inside the image, so each new press restarts the full
     * boosted time.
     */
    fun startCountDown(timeWithoutBoost: Double) {
        val time = getTimeWithBoost(timeWithoutBoost)
        val millis = (time * 1000).toLong()
        mCountDownButton!!.text = TIME_LEFT_FORMAT.format(time)
        // Animates the button text linearly from the boosted time down to 0 over the same duration
        // as the timer.
        mCountDownAnim = TextChangeAnimation(mCountDownButton as TextView, time, 0.0, "", "", 2)
        mCountDownAnim!!.interpolator = LinearInterpolator()
        mCountDownAnim!!.duration = millis
        mCountDownButton!!.startAnimation(mCountDownAnim)

        // Only onFinish matters: outlasting the timer is a win; the 1 s ticks do nothing.
        mCountDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                gameEnd(true, null, null, false)
            }
        }.start()
    }

    /**
     * The coordinates and outOfBound only decide where and in which colour GameView marks the
     * losing touch; nulls skip the mark.
     */
    fun gameEnd(isWon: Boolean, eventLosingX: Float?, eventLosingY: Float?, outOfBound: Boolean) {
        mGameView!!.cancelGame(eventLosingX, eventLosingY, outOfBound)
        // Cancelled so that a loss cannot be followed by a late win from the timer.
        mCountDownTimer?.cancel()
        if (isWon) onLevelComplete()
        else {
            if (!isBoss) GameManager.getInstance().gameState.setMainGameSweapableness(true)
            mStartButton!!.setText(OtherUtilityFunctions.getStringID(activity, "lost_retry"))
            mCountDownAnim?.cancel()
            mStartButton!!.visibility = View.VISIBLE
            mCountDownButton!!.visibility = View.GONE
        }
    }

    override fun onGameEnd() {
        if (!isBoss) {
            GameManager.getInstance().gameState.setMainGameSweapableness(true)
        }
        // The view is removed after a short post delay, letting the cancel take effect before the
        // surface goes away.
        mGameView?.let { gameView ->
            gameView.cancelGame(null, null, false)
            mParent?.postDelayed( { mParent?.removeView(gameView) }, 10)
        }
        super.onGameEnd()
    }

    inner class GameView(private val mSpeed : Float, image: String, private val mTimeWithoutBoost: Double, context: Context)
        : SurfaceView(context) {

        /**
         * Keeps the start direction at least 20° away from either axis.
         */
        private val MIN_ANGLE_MOVING_BUTTON = (Math.PI / 9).toFloat() // 20°
        private val SPEED_FACTOR = 0.005f // to be tweaked up or down depending how fast we want the boutton to go
        private val STARTING_POSITION_PERCENT = 0.35f
        /**
         * mTopExtra and mLeftExtra push a non-square bitmap to the bottom or right edge of the
         * square touch area.
         */
        private var mTopExtra = 0f
        private var mLeftExtra = 0f
        /**
         * The touch square is 30% of the screen width on each side.
         */
        private var mWidthButton : Int
        private var mHeightButton : Int

        private var mBitmapToClick : Bitmap? = null

        private var mLeftButton = 0f
        private var mTopButton = 0f
        private var mSpeedX = 0f
        private var mSpeedY = 0f

        private var mLastTick : Long = 0L

        private var mIsGameRunning = false
        private var mIsLooping = false

        private var mLastEventX : Float? = null
        private var mLastEventY : Float? = null

        /**
         * Counts loop frames in a row where the last touch lies outside the image.
         */
        private var mFaultCounter = 0
        private var mBeingClicked = false

        init {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)

            mHeightButton = (OtherUtilityFunctions.getScreenWidth(context) * 0.3).toInt()
            mWidthButton = mHeightButton
            // The image argument is looked up by name as a drawable in the app package.
            val resID = resources.getIdentifier(image, "drawable", activity!!.packageName)
            val bitmapbase = DrawableUtilityFunctions.drawableToBitmap(resources.getDrawable(resID))
            // The touch area stays square; the bitmap keeps its ratio and is aligned to the bottom right
            var bitmapWidth = mHeightButton
            var bitmapHeight = mHeightButton
            if (bitmapbase.width > bitmapbase.height) {
                // Example: a 200x100 bitmap in a 300 px square scales to 300x150, so mTopExtra is
                // 150.
                bitmapHeight = (bitmapbase.height * 1.0f / bitmapbase.width * mHeightButton).toInt()
                mTopExtra = (mHeightButton - bitmapHeight).toFloat()
            } else if (bitmapbase.width < bitmapbase.height) {
                bitmapWidth = (bitmapbase.width * 1.0f / bitmapbase.height * mHeightButton).toInt()
                mLeftExtra = (mHeightButton - bitmapWidth).toFloat()
            }
            mBitmapToClick = Bitmap.createScaledBitmap(bitmapbase, bitmapWidth, bitmapHeight, false)
        }


        /**
         * Each frame scales movement by the real time since the last frame, in seconds, so speed
         * stays the same at any frame rate. mIsLooping lets cancelGame wait until this thread has
         * stopped drawing.
         */
        private fun loopRunning() {
            mLastTick = System.currentTimeMillis()
            Thread {
                mIsLooping = true
                while (mIsGameRunning) {
                    val newTime = System.currentTimeMillis()
                    val delay = (newTime - mLastTick).toInt() / 1000f
                    mLastTick = newTime

                    // A still finger sends no new events, so the image moving away from the last
                    // known touch point is caught here rather than in onTouchEvent.
                    val lastEventX = mLastEventX
                    val lastEventY = mLastEventY
                    if (lastEventX != null && lastEventY != null) {
                        if (!ViewUtilityFunctions.isEventContained(left(), top(), right(), bottom(), lastEventX, lastEventY)) {
                            // Postfix increment: the first miss only raises the count to 1, and a
                            // second miss in a row ends the game as out of bounds.
                            if (mFaultCounter++ >= 1) {
                                activity!!.runOnUiThread { gameEnd(false, mLastEventX, mLastEventY, true) }
                                break
                            }
                        } else {
                            mFaultCounter = 0
                        }
                    } else {
                        mFaultCounter = 0
                    }

                    val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) holder.lockHardwareCanvas() else holder.lockCanvas()
                    // If no canvas is available the frame is skipped, and its time is lost because
                    // mLastTick has already moved on.
                    canvas ?: continue

                    mTopButton += mSpeedY * delay
                    if (top() < 0) {
                        // Bounces off the top edge by mirroring the overshoot: a top of -12
                        // becomes 12, and the vertical speed flips.
                        mTopButton *= -1
                        mSpeedY *= -1
                    } else if (bottom() > height) {
                        // Mirrors past the bottom edge: with height 1000, a 300 px square and top
                        // 720, the bottom is 1020, so the new top is 2000-1020-300 = 680.
                        mTopButton = 2 * height - bottom() - mHeightButton
                        mSpeedY *= -1
                    }

                    mLeftButton += mSpeedX * delay
                    if (left() < 0) {
                        mLeftButton *= -1
                        mSpeedX *= -1
                    } else if (right() > width) {
                        mLeftButton = 2 * width - right() - mWidthButton
                        mSpeedX *= -1
                    }

                    // Clears to transparent so the layout behind the translucent surface stays
                    // visible.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    canvas.drawBitmap(mBitmapToClick!!, left() + mLeftExtra, top() + mTopExtra, null)
                    holder.unlockCanvasAndPost(canvas)
                }
                mIsLooping = false
            }.start()
        }

        private fun left(): Float {
            return mLeftButton
        }

        private fun top(): Float {
            return mTopButton
        }

        private fun right(): Float {
            return mLeftButton + mWidthButton
        }

        private fun bottom(): Float {
            return mTopButton + mHeightButton
        }

        fun startGame() {
            mIsGameRunning = true
            val screenWidth = OtherUtilityFunctions.getScreenWidth(context)
            val r = Random()
            val speed = mSpeed * SPEED_FACTOR
            // Picks a random quadrant, then an angle between 20° and 70° inside it.
            var angle =
                (r.nextInt(4) * Math.PI / 2) + MIN_ANGLE_MOVING_BUTTON + r.nextFloat() * (Math.PI / 2 - 2 * MIN_ANGLE_MOVING_BUTTON)
            // cos² and sin² add up to 1, so |vx|+|vy| always equals mSpeed*0.005*screenWidth per
            // second, and sign keeps the direction. For example, mSpeed 100 gives half a screen
            // width per second.
            mSpeedX = (cos(angle).pow(2) * (speed * screenWidth) * sign(cos(angle))).toFloat()
            mSpeedY = (sin(angle).pow(2) * (speed * screenWidth) * sign(sin(angle))).toFloat()
            // Both coordinates start at 35% of the screen width, top included.
            mTopButton = STARTING_POSITION_PERCENT * screenWidth
            mLeftButton = STARTING_POSITION_PERCENT * screenWidth
            loopRunning()
        }

        fun cancelGame(
            eventLosingX: Float?,
            eventLosingY: Float?,
            outOfBound: Boolean
        ) {
            // With losing coordinates, a separate thread waits for the loop to exit and then draws
            // the last frame plus a 15 px dot. The dot is red when the touch left the image and
            // grey when the finger was lifted on it.
            if (eventLosingX != null && eventLosingY != null) {
                Thread {
                    while (mIsLooping) Thread.sleep(5)
                    val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) holder.lockHardwareCanvas() else holder.lockCanvas()
                    if (canvas != null) {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                        canvas.drawBitmap(mBitmapToClick!!, left() + mLeftExtra, top() + mTopExtra, null)

                        val p = Paint()
                        p.style = Paint.Style.FILL
                        p.color = if (outOfBound) Color.RED else Color.GRAY
                        canvas.drawCircle(eventLosingX, eventLosingY, 15f, p)

                        holder.unlockCanvasAndPost(canvas)
                    }
                }.start()
            }
            // Ending the run ends the loop, and the touch state is cleared so a retry starts with
            // no stale fault count.
            mIsGameRunning = false
            mBeingClicked = false
            mLastTick = 0
            mLastEventX = null
            mLastEventY = null
            mFaultCounter = 0
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (mIsGameRunning) {
                // Down and move events inside the image keep the run going; up or cancel events
                // are handled as leaving it.
                if (ViewUtilityFunctions.isEventContained(left(), top(), right(), bottom(), event.x, event.y) && event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        mBeingClicked = true
                        // The countdown starts only on ACTION_DOWN, so a drag that enters the
                        // image never starts it.
                        startCountDown(mTimeWithoutBoost)
                    }
                    mLastEventX = event.x
                    mLastEventY = event.y
                    return true
                } else if (mBeingClicked) {
                    // Lifting inside the image is a loss but not out of bounds; moving outside is
                    // out of bounds.
                    gameEnd(false, event.x, event.y, !ViewUtilityFunctions.isEventContained(left(), top(), right(), bottom(), event.x, event.y))
                    return true
                }
            }
            // Touches are not consumed before the run starts or outside the image when no press
            // has begun.
            return false
        }
    }
}
