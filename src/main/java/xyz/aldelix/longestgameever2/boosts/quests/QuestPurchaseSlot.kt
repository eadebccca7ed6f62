/*
 * Shows the quest list row for buying an extra quest slot. The init block sizes the price and
 * label texts to the screen width and fills the label from a string resource. It also wires the
 * background so that touches swap its drawable and a click asks the quest manager to open the
 * purchase dialog. onCreate only sets the displayed price.
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.util.TypedValue
import android.view.View
import android.widget.TextView

import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.R
import xyz.aldelix.longestgameever2.ViewUtilityFunctions

class QuestPurchaseSlot(itemView: View) : QuestHolder(itemView) {


    private val priceView: TextView = rootView.findViewById(R.id.quest_purchase_slot_price)

    init {
        rootView.findViewById<View>(R.id.quest_purchase_slot_background).let { background ->
                val backgroundNoClick = {
                    background.background = rootView.resources.getDrawable(R.drawable.no_quest_background, null)
                }
                val backgroundOnClick = {
                    background.background = rootView.resources.getDrawable(R.drawable.no_quest_background_clicked, null)
                }

                // The lambdas only swap the background between its normal and clicked drawable;
                // the purchase itself is started by the click listener below.
                background.setOnTouchListener(ViewUtilityFunctions.createOnTouchListener(backgroundNoClick, backgroundNoClick, backgroundOnClick, true))
                background.setOnClickListener{
                    GameManager.getInstance().gameState.questManager.purchaseSlotDialog()
                }

            // Price and label share one size, a fixed fraction of the screen width in pixels, e.g.
            // about 41.55 px on a 1080 px wide screen.
            val textSize = OtherUtilityFunctions.getScreenWidth(rootView.context) * 0.038472224f
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            rootView.findViewById<TextView>(R.id.quest_purchase_slot_label).let{ labelView ->
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                labelView.text = OtherUtilityFunctions.getStringID(rootView.context, "quest_purchase_slot_label")
            }
        }
    }

    fun onCreate(price: Int){
        priceView.text = price.toString()
    }


    companion object {
        const val HEIGHT_USED_PERCENT = 0.081854298
    }
}
