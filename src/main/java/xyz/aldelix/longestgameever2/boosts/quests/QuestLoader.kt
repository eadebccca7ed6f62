/*
 * Shows a countdown row in the quest list. onCreate takes a number of seconds and writes the fixed
 * label plus that number. It then starts a one-second CountDownTimer whose ticks rewrite the label
 * with the remaining time. A timer from an earlier onCreate on the same holder is cancelled first.
 * Every write goes through updateTextIfChanged, which leaves the TextView alone while the game is
 * paused.
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.R
import xyz.aldelix.longestgameever2.ViewUtilityFunctions
import xyz.aldelix.longestgameever2.online_related.TimeHelper

class QuestLoader(itemView: View) : QuestHolder(itemView) {
    /**
     * Kept so that a later onCreate can cancel the running timer; it is null until the first
     * onCreate.
     */
    private var mCountDownTimer: CountDownTimer? = null

    private val mTextView: TextView = rootView.findViewById(R.id.quest_loader_text)
    private val mConstantText: String

    init {
        mConstantText = OtherUtilityFunctions.getStringID(itemView.context, "quest_loader_time")

        rootView.findViewById<View>(R.id.quest_loader_background).let { background ->

            val backgroundNoClick = {
                background.background = rootView.resources.getDrawable(R.drawable.no_quest_background, null)
                Unit
            }
            val backgroundOnClick = {
                background.background = rootView.resources.getDrawable(R.drawable.no_quest_background_clicked, null)
                Unit
            }

            background.setOnTouchListener(ViewUtilityFunctions.createOnTouchListener(backgroundNoClick, backgroundNoClick, backgroundOnClick, true))

            // Text size is a fixed fraction of the screen width in pixels, e.g. a 1080 px wide
            // screen gives about 41.55 px.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    OtherUtilityFunctions.getScreenWidth(rootView.context) * 0.038472224f)
        }
    }

    fun onCreate(timeFinished: Long) {
        // Cancelling first stops two timers from writing into the same TextView when the holder is
        // bound again.
        if (null != mCountDownTimer) {
            mCountDownTimer!!.cancel()
        }

        updateTextIfChanged(mConstantText + timeFinished.toInt())

        // timeFinished is in seconds, e.g. 90 gives a 90000 ms timer that ticks every 1000 ms, and
        // a tick at 89000 ms shows 89 seconds.
        mCountDownTimer = object : CountDownTimer(timeFinished * 1000, 1000) {
            override fun onTick(timeRemaining: Long) {
                updateTextIfChanged(mConstantText + TimeHelper.timestampFormat(timeRemaining.toInt() / 1000))
            }

            override fun onFinish() {
                //this is only because of the override
            }
        }

        mCountDownTimer!!.start()
    }


    private fun updateTextIfChanged(text: String) {
        // Skipping identical text avoids needless redraws on every tick, and no text is written at
        // all while the game is paused.
        if (text != mTextView.text && !GameManager.getInstance().isGameOnPause) {
            mTextView.text = text
        }
    }

    companion object {

        const val HEIGHT_USED_PERCENT = 0.081854298
    }

}
