/*
 * Tracks which survey providers currently have surveys and rewards the player for surveys they
 * finish. Provider callbacks write one availability flag per provider in the companion object and
 * then call updateSurveysState, which picks a single SurveyType and hands it to the shop fragment
 * on the first pager page. Completed surveys reported through onCompletedSurvey, and CytaTro
 * rewards fetched by the delayed task in initCytaTro, both end in showDialogCoinsGained. That
 * dialog only credits coins when the player taps its collect button.
 */
package xyz.aldelix.longestgameever2.ads_related

import android.content.Context
import android.util.Log
import android.util.TypedValue
import androidx.preference.PreferenceManager
import com.cytatro.sdk.CytaTro
import com.cytatro.sdk.callback.GetRewardsCallback
import com.cytatro.sdk.model.Reward
import com.pollfish.callback.SurveyInfo
import java.util.Timer
import java.util.TimerTask
import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.ViewUtilityFunctions
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout
import xyz.aldelix.longestgameever2.custom_views.PrefabButton
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog
import xyz.aldelix.longestgameever2.home.GameState
import xyz.aldelix.longestgameever2.home.Home
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics
import xyz.aldelix.longestgameever2.shop.ShopFragment

class SurveyManager {

    /**
     * Which provider's surveys the shop should offer; NONE is chosen when every availability flag
     * is false.
     */
    enum class SurveyType {
        POLLFISH, THEOREM_REACH, CYTATRO, NONE
    }

    companion object {

        /**
         * Preference key; when this is true, hasCytaTro returns false and CytaTro is never set up.
         */
        const val CYTATRO_FAILED : String = "cytatro_has_failed_once"

        //Countries supported by CytaTro
        private val SUPPORTED_COUNTRIES_CYTATRO = setOf(
            "us", "gb", "in", "au", "ca", "de", "fr", "br", "mx")

        /**
         * Does nothing unless hasCytaTro passes. Otherwise it registers the user, asks whether
         * surveys exist, and after 3 seconds fetches pending rewards once, repeating the fetch on
         * every resume.
         */
        fun initCytaTro(gameState: GameState) {
            val context : Context = gameState.context
            //If this country does not have cytatro
            if(!hasCytaTro(context)) {
                // Returning here skips registration, the availability query and reward polling, so
                // this path never sets hasCytaTroSurveys.
                return
            }

                val cytaTro = CytaTro.getInstance()

                //set new userId
                cytaTro.setCytaTro(
                    context,
                    "YOUR_CYTATRO_CLIENT_ID",
                    "YOUR_CYTATRO_CLIENT_SECRET",
                    false,
                    gameState.userId
                )

                //Check if surveys available
                cytaTro.areSurveysAvailable(context) {
                    // The availability answer arrives in this callback; storing it before
                    // updateSurveysState lets the shop switch to CYTATRO when the Pollfish and
                    // TheoremReach flags are both false.
                    hasCytaTroSurveys = it
                    updateSurveysState(context)
                }

            //check for pending rewards
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // Wrapping the fetch in a Runnable lets the same fetch run now and be handed
                    // to GameManager to run again on each resume.
                    val runnable = Runnable {
                            cytaTro.getRewards(object : GetRewardsCallback {
                                override fun handleRewards(rewards: List<Reward>): Boolean {
                                    //show dialog about reward
                                    var nbCoinsGained = 0f
                                    for (reward in rewards) {
                                        // Amounts are summed as a float; for example, rewards of
                                        // 20 and 30 give 50f, and toInt() below drops any
                                        // fractional part.
                                        nbCoinsGained += reward.amount
                                    }
                                    // An empty reward list or a zero total shows no dialog.
                                    if(nbCoinsGained > 0) {
                                        showDialogCoinsGained(gameState, nbCoinsGained.toInt())
                                    }
                                    return true
                                }

                                override fun onFailToLoadRewards(throwable: Throwable) {
                                    // A failed fetch is only logged; a resume run, if one was
                                    // registered, fetches again.
                                    Log.d("tag", "Failed to load rewards cytatro...")
                                }
                            })
                    }
                    runnable.run()
                    // If GameManager is not initialised when the task fires, the fetch runs only
                    // this once and is never registered for resume.
                    if(GameManager.isInit()) {
                        GameManager.getInstance().registerCallbackOnResume(runnable)
                        updateSurveysState(context)
                    }
                }
            }, 3000)

        }

        /**
         * Availability flags shared by all provider callbacks; all start false, and
         * updateSurveysState reduces them to one SurveyType.
         */
        var hasTheoremReachSurveys = false
        var hasCytaTroSurveys = false
        var hasPollfishSurveys = false

        /**
         * A stored failure flag in default shared preferences overrides the country check; the
         * country must exactly match one of the lowercase codes in SUPPORTED_COUNTRIES_CYTATRO.
         */
        private fun hasCytaTro(context: Context): Boolean {
            // Check if it's been flagged as failed once
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    CYTATRO_FAILED, false)
            ) {
                return false
            }

            // Retrieve the current country of the user
            val currentCountry = OtherUtilityFunctions.getUserCountry(context)

            // Check if the current country is in the set of supported countries for the CytaTro SDK
            return SUPPORTED_COUNTRIES_CYTATRO.contains(currentCountry)
        }

        /**
         * Builds the reward dialog inside runOnUiThread, so callers on the timer thread or in SDK
         * callbacks can use it.
         */
        fun showDialogCoinsGained(gameState: GameState, coinsAmount: Int) {
            val context = gameState.context
            val activity = ViewUtilityFunctions.getActivity(context)
            activity.runOnUiThread {
                // The coins are not added here; updateCoinsAfterWait returns a Runnable that only
                // runs when the collect button is tapped.
                val runnable = gameState.updateCoinsAfterWait(coinsAmount)
                val popDialog = PrefabDialog(context)
                popDialog.setText(OtherUtilityFunctions.getStringID(
                    context, "finished_survey"
                ))
                // With cancelling turned off, the collect button is the way shown here to close
                // the dialog, and tapping it is what credits the coins.
                popDialog.setCancelable(false)
                val collectButton = PrefabButton(context)
                collectButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, 0.04706f
                            * OtherUtilityFunctions.getScreenWidth(context)
                )
                // The label is collect_reward_1, then the amount, then collect_reward_2; for
                // example, an amount of 50 sits between the two strings.
                collectButton.text = OtherUtilityFunctions.getStringID(context, "collect_reward_1") + coinsAmount.toString() + OtherUtilityFunctions.getStringID(context, "collect_reward_2")
                // A width of -1 is MATCH_PARENT; the height is given as 0 and set through
                // heightPercent below.
                val collectLayoutParams = PercentRelativeLayout.LayoutParams(-1, 0)
                collectLayoutParams.percentLayoutInfo.topMarginPercent = 0.03f
                collectLayoutParams.percentLayoutInfo.heightPercent = 0.12941f
                collectButton.layoutParams = collectLayoutParams
                collectButton.setOnClickListener {
                    // Credits the coins first and then closes the dialog.
                    runnable.run()
                    popDialog.cancel()
                }
                popDialog.addViewBottom(collectButton)
                popDialog.show()
            }
        }

        /**
         * Called on Pollfish closed
         **/
        fun onPollfishClosed() {
            Log.d("tag", "pollfish closed survey")
        }

        /**
         * Called when a survey is completed
         */
        fun onCompletedSurvey(rewardAmount: Int?, context: Context) {
            Log.d("tag", "completed survey: $rewardAmount")
            // GameState comes from GameManager.getInstance() rather than from the context, so
            // GameManager must already be set up.
            val gameState = GameManager.getInstance().gameState
            // A null, zero or negative amount, for example 0, shows the error dialog and sends no
            // analytics event.
            if(rewardAmount != null && rewardAmount > 0) {
                SaveFirebaseAnalytics.sendSurveyDoneEvent(gameState, rewardAmount)
                showDialogCoinsGained(gameState, rewardAmount)
            } else {
                val activity = ViewUtilityFunctions.getActivity(context)
                activity.runOnUiThread {
                    val dialog = PrefabDialog(context)
                    dialog.setText(OtherUtilityFunctions.getStringID(
                        context, "shop_surveys_error"
                    ))
                    dialog.setCancelable(false)
                    dialog.setPositiveButton()
                    dialog.show()
                }
            }
        }

        /**
         * Called on Pollfish opened
         */
        fun onPollfishOpened() {
            Log.d("tag", "pollfish opened survey")
        }


        /**
         * Called on Pollfish received survey
         */
        fun onPollfishReceivedSurvey(surveyInfo: SurveyInfo?, context: Context) {
            Log.d("tag", "pollfish received survey: $surveyInfo")
            // Any received survey marks Pollfish as available, and Pollfish outranks the other
            // providers in updateSurveysState.
            hasPollfishSurveys = true
            updateSurveysState(context)
        }

        /**
         * Called when no Pollfish survey is available
         */
        fun onPollfishSurveyNotAvailable(context: Context) {
            Log.d("tag", "pollfish not available survey")
            hasPollfishSurveys = false
            updateSurveysState(context)
        }

        /**
         * Called on Pollfish user rejected from survey
         */
        fun onPollfishUserRejectedSurvey(context: Context) {
            Log.d("tag", "pollfish rejected survey")
            hasPollfishSurveys = false
            updateSurveysState(context)
        }

        //Called when the TheroemReach survey availability changes
        fun onTheoremReachSurveyAvailabilityChanged(isAvailable: Boolean, context: Context) {
            // Both true and false are stored, so TheoremReach can be dropped as well as offered.
            hasTheoremReachSurveys = isAvailable
            updateSurveysState(context)
        }

        /**
         * For example, Pollfish false, TheoremReach true and CytaTro true gives THEOREM_REACH; the
         * shop is updated on every call, even when the result is unchanged.
         */
        fun updateSurveysState(context: Context) {
            // Priority is Pollfish, then TheoremReach, then CytaTro. Only the first available
            // provider is shown.
            val surveyType: SurveyType = if (hasPollfishSurveys) {
                SurveyType.POLLFISH
            } else if (hasTheoremReachSurveys) {
                SurveyType.THEOREM_REACH
            } else if (hasCytaTroSurveys) {
                SurveyType.CYTATRO
            } else {
                SurveyType.NONE
            }
            getShopFragment(context).setSurveysState(surveyType)
        }

        private fun getShopFragment(context: Context): ShopFragment {
            // Expects the context's activity to be Home and page 0 of its pager adapter to be a
            // ShopFragment; otherwise either cast throws ClassCastException.
            return (ViewUtilityFunctions.getActivity(context) as Home)
                .pagerAdapter.getItem(0) as ShopFragment
        }
    }
}
