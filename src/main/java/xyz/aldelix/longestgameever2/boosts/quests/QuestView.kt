/*
 * Binds one quest to a list row that has two panels. The in-progress panel shows the description,
 * progress text, a percent-width progress bar and the reward, and the completed panel shows the
 * same data as done. Each onCreate hides both panels, clears the boss click, stores the quest and
 * computes the boosted reward. It then shows one panel, depending on whether the current units
 * reached the target. Clicking the completed panel claims the rewards, and the delete button opens
 * a confirmation dialog that asks the quest manager to delete the quest.
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView

import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.R
import xyz.aldelix.longestgameever2.boosts.BoostElement
import xyz.aldelix.longestgameever2.boosts.BoostType
import xyz.aldelix.longestgameever2.bosses.BossFragment
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog
import xyz.aldelix.longestgameever2.home.Home
import xyz.aldelix.longestgameever2.online_related.TimeHelper

class QuestView(itemView: View) : QuestHolder(itemView) {


    /**
     * Reward after the circuits-quest boost, truncated to Int; both panels show it.
     */
    private var mReward: Int = 0
    private var mTargetUnit: Int = 0
    private var mDescription: String
    private var mQuestElement: QuestElement? = null

    init {
        val screenWidth = OtherUtilityFunctions.getScreenWidth(rootView.context)
        val textSize = screenWidth * 0.038472224f
        rootView.findViewById<TextView>(R.id.quest_element_description)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        rootView.findViewById<TextView>(R.id.quest_element_description_done)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        rootView.findViewById<TextView>(R.id.quest_element_reward)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        rootView.findViewById<TextView>(R.id.quest_element_reward_done)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        rootView.findViewById<Button>(R.id.quest_element_delete)
                .setOnClickListener{_-> onDeleteClicked()}

        // mQuestElement is read at click time, so the click claims for whichever quest was bound
        // last; before the first onCreate it does nothing.
        rootView.findViewById<View>(R.id.quest_element_background_done)
                .setOnClickListener{_-> mQuestElement?.claimRewards()}

        // Progress text is smaller than the other texts, 0.0295 of the screen width, e.g. about
        // 31.86 px on a 1080 px screen.
        val textSizeProgression = screenWidth * 0.0295f
        rootView.findViewById<TextView>(R.id.quest_element_progression_text)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeProgression)
        rootView.findViewById<TextView>(R.id.quest_element_progression_text_done)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeProgression)

        mDescription = ""
    }

    private fun onDeleteClicked() {
        val questManager = GameManager.getInstance().gameState.questManager
        val questElement = mQuestElement
        val dialog = PrefabDialog(rootView.context).apply {
            // The message puts a formatted time between two string resources; the time is the
            // quest manager's maxTimeNewQuest plus its renewal time in seconds.
            setText(OtherUtilityFunctions.getStringID(rootView.context, "quest_delete_1")
                    + TimeHelper.timestampFormat((questManager.maxTimeNewQuest.toInt() + questManager.getQuestRenewalTimeSeconds(false)).toInt())
                    + OtherUtilityFunctions.getStringID(rootView.context, "quest_delete_2"))
            setCancelable(true)
            setNegativeButton()
            // The element is taken when the dialog opens, so a rebind before confirming still
            // deletes the quest that was shown.
            setPositiveButton { questElement?.let { questManager.deleteQuest(it) } }
        }
        dialog.show()
    }

    fun onCreate(questElement: QuestElement) {
        // Resetting first matters because the same holder is bound again for other quests. Without
        // it a completed quest could keep the other panel visible, or a non-boss quest could keep
        // an earlier boss click listener.
        resetViewState()

        mQuestElement = questElement
        mReward = BoostElement.applyBoost(questElement.mReward.toDouble(), BoostType.getBoost(BoostType.BOOST_ID_CIRCUITS_QUESTS).boostBonus).toInt()
        mTargetUnit = questElement.mTargetUnits
        mDescription = questElement.mDescription

        // A quest counts as done once its current units reach the target, e.g. 10 of 10 or 12 of
        // 10. Only this branch calls updateCurrentUnits, so there the target is always above the
        // current units.
        if(questElement.mCurrentUnits < mTargetUnit) {
            rootView.findViewById<View>(R.id.quest_element_background).visibility = View.VISIBLE

            rootView.findViewById<TextView>(R.id.quest_element_description).text = mDescription
            updateCurrentUnits(questElement.mCurrentUnits.toInt())
            rootView.findViewById<TextView>(R.id.quest_element_reward).text = mReward.toString()

            // Only boss quests get a click on the in-progress panel, and the cast below requires
            // the row's context to be the Home activity.
            if (questElement.isBoss()) {
                rootView.findViewById<View>(R.id.quest_element_background).setOnClickListener{
                    // page 3 of the home pager holds the bosses fragment
                    (itemView.context as Home).pagerAdapter.getItem(3).let{ fragment ->
                        (fragment as BossFragment).openBoss(questElement.getBossId())
                    }
                }
            }
        } else {
            setCompleted()
        }
    }

    private fun resetViewState() {
        rootView.findViewById<View>(R.id.quest_element_background).let {
            it.setOnClickListener(null)
            it.visibility = View.GONE
        }
        rootView.findViewById<View>(R.id.quest_element_background_done).visibility = View.GONE
    }

    private fun setCompleted() {
        rootView.findViewById<View>(R.id.quest_element_background_done).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.quest_element_description_done).text = mDescription
        // The target is shown on both sides, so a quest at 12 of 10 reads 10/10.
        rootView.findViewById<TextView>(R.id.quest_element_progression_text_done).text = "$mTargetUnit/$mTargetUnit"
        rootView.findViewById<TextView>(R.id.quest_element_reward_done).text = mReward.toString()
    }

    private fun updateCurrentUnits(units: Int) {
        rootView.findViewById<TextView>(R.id.quest_element_progression_text).text = "$units/$mTargetUnit"
        // The bar width is the fraction done, scaled to PROGRESSION_MAX, e.g. 3 of 10 units gives
        // 0.6564 * 3 / 10 = 0.19692 of the parent.
        val updateCurrentUnits = PROGRESSION_MAX * units / mTargetUnit
        (rootView.findViewById<View>(R.id.quest_progress_bar_middle).layoutParams as PercentRelativeLayout.LayoutParams)
                .percentLayoutInfo.widthPercent = updateCurrentUnits
    }


    override fun toString(): String {
        return "QuestView(mReward=$mReward, mTargetUnit=$mTargetUnit, mDescription='$mDescription', mQuestElement=$mQuestElement)"
    }


    companion object {
        const val HEIGHT_USED_PERCENT = 0.12752669

        //values used specifically for progression_bar
        private const val PROGRESSION_MAX = 0.6564f
        private const val TEXT_SIZE_PROGRESSION = 10.62f
    }


}
