package xyz.aldelix.longestgameever2.boosts.quests

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import java.util.Timer
import java.util.TimerTask
import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.boosts.BoostElement
import xyz.aldelix.longestgameever2.boosts.BoostType
import xyz.aldelix.longestgameever2.home.GameState
import xyz.aldelix.longestgameever2.home.Home
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics

/**
 * Tracks progress of one quest toward mTargetUnits and hands out its reward once it is complete.
 */
class QuestElement {

    val mDescription : String

    /**
     * The reward in circuits that the user can have for finishing this quest
     */
    val mReward : Int

    /**
     * Function that indicates how much the user did in the current quest
     *
     * @return Current units
     */
    var mCurrentUnits : Double

    val mTargetUnits : Int
    val mType : String
    private var mIsCompleted : Boolean

    /**
     * Any type containing "boss:" counts as a boss quest.
     */
    fun isBoss(): Boolean {
        return mType.contains("boss:")
    }

    /**
     * Throws if this is not a boss quest. "boss:12" gives 12, and a non-integer remainder throws
     * NumberFormatException.
     */
    fun getBossId(): Int {
        if(!isBoss()) {
            throw IllegalStateException()
        }

        return mType.replace("boss:", "").toInt()
    }

    /**
     * Boss quests are saved by type alone. Others append the target, so "kills" with 50 becomes
     * "kills:50".
     */
    fun getSavingName() : String {
        return if(isBoss()) {
            mType
        } else {
            "$mType:$mTargetUnits"
        }
    }

    fun getValue() : Double {
        return mCurrentUnits
    }

    /**
     * Completion here compares truncated units, so 49.9 of 50 is not complete.
     */
    constructor(mReward: Int, mCurrentUnits: Double, mTargetUnits: Int,
                 mType: String, mDescription: String) {
        this.mReward = mReward
        this.mType = mType
        this.mTargetUnits = mTargetUnits
        this.mCurrentUnits = mCurrentUnits
        this.mDescription = mDescription
        //If it is already completed
        mIsCompleted = this.mCurrentUnits.toInt() >= this.mTargetUnits
        /**
         * if it was completed, then make sure the user gets it by
         * highlighting the tab
         */
        if(mIsCompleted) {
            // Delayed 2 seconds. If the manager is still not initialised when the timer fires, the
            // tab is never highlighted.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    //If the manager is initialized
                    if(GameManager.isInit()) {
                        val context: Context = GameManager.getInstance()
                            .gameState.context
                        (context as Home).setTabHighlighted(1)
                    }
                }
            }, 2000)
        }
    }

    /**
     * Function that adds units to the quest, it means that the user progressed
     * in the quest completion
     *
     * @param units The units added
     *
     * @return Whether the user progressed in the quest or not
     */
    fun addUnits(units : Double) : Boolean {
        //If already completed, then not possible to add units
        if(mIsCompleted) {
            return false
        }
        val oldUnits = mCurrentUnits
        mCurrentUnits += units
        // Only a rise in the whole part counts as progress. 2.4 plus 0.5 does not count, but 2.9
        // plus 0.2 does.
        val gotProgress = oldUnits.toInt() < mCurrentUnits.toInt()
        //If the user progressed
        if(gotProgress) {
            val gameState : GameState = GameManager.getInstance().gameState
            val questManager : QuestManager = gameState.questManager
            /**
             * Update the layout
             */
            val mQuestLayout : RecyclerView? = questManager.mQuestLayout
            mQuestLayout?.adapter?.notifyItemChanged(
                questManager.mQuestsOrder.indexOf(this))
            //If it is completed
            mIsCompleted = mCurrentUnits >= mTargetUnits
            // Completion is rechecked only on whole-unit progress, against the untruncated value.
            if(mIsCompleted) {
                val context: Context = gameState.context
                /**
                 * Make sure the user sees it
                 */
                (context as Home).setTabHighlighted(1)
            }
        }
        return gotProgress
    }

    /**
     * Clears the tab highlight, credits the reward boosted by the quest circuits boost, then
     * removes the quest and counts it for achievements.
     */
    fun claimRewards() {
        val gameState : GameState = GameManager.getInstance().gameState
        val context: Context = gameState.context
        (context as Home).setTabNotHighlighted(1)
        val reward : Double = BoostElement.applyBoost(
            mReward.toDouble(), BoostType.getBoost(BoostType.BOOST_ID_CIRCUITS_QUESTS).boostBonus)
        SaveFirebaseAnalytics.sendQuestDone(gameState, getSavingName(), reward, true)
        gameState.boostManager.updateCircuits(reward)
        gameState.questManager.deleteQuest(this)
        gameState.achievementManager.addCompletedQuest()
    }

    override fun toString(): String {
        return "\nQuestElement(mReward=$mReward, mCurrentUnits=$mCurrentUnits, mTargetUnits=$mTargetUnits," +
                " mType='$mType', mIsCompleted=$mIsCompleted)"
    }

}
