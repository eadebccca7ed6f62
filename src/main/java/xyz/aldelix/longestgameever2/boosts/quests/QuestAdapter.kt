/*
 * Shows one list built from three lists laid end to end: quest elements, then next quests, then
 * purchase slots. For example, 2 quests, 1 next quest and 3 slots give positions 0–1 as type 0,
 * position 2 as type 1 and positions 3–5 as type 2. Position 4 binds questsPurchaseSlots[4 - 1 -
 * 2], which is [1].
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import xyz.aldelix.longestgameever2.R

class QuestAdapter(private val questElements: MutableList<QuestElement>,
                   private val nextQuests: MutableList<Long>,
                   private val questsPurchaseSlots: MutableList<Int>
) : RecyclerView.Adapter<QuestHolder>() {

    /**
     * Any position outside the first two ranges counts as type 2, the purchase slot.
     */
    override fun getItemViewType(position: Int): Int {
        return if(position in 0..<questElements.size) {
            0
        } else if(position < questElements.size + nextQuests.size
            && questElements.size <= position) {
            1
        } else {
            2
        }
    }
    // inflates the cell layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): QuestHolder {
        return when(viewType) {
            0 -> QuestView(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.quest_view,
                    parent, false))
            1 -> QuestLoader(LayoutInflater.from(parent.context).inflate(
                R.layout.quest_loader, parent, false))
            else -> QuestPurchaseSlot(LayoutInflater.from(parent.context).inflate(
                    R.layout.quest_purchase_slot, parent, false))
        }
    }

    // total number of cells
    override fun getItemCount(): Int {
        // The adapter stores the caller's mutable lists, so any change to them must be followed by
        // an adapter notify call.
        return questElements.size + nextQuests.size + questsPurchaseSlots.size
    }


    // binds the data to the QuestHolder
    override fun onBindViewHolder(holder: QuestHolder, position: Int) {
        when(getItemViewType(position)) {
            0 -> (holder as QuestView).onCreate(questElements[position])
            // Each index subtracts the sizes of the lists placed before it.
            1 -> (holder as QuestLoader).onCreate(nextQuests[position - questElements.size])
            else -> (holder as QuestPurchaseSlot).onCreate(questsPurchaseSlots[position
                    - nextQuests.size - questElements.size])
        }
    }
}
