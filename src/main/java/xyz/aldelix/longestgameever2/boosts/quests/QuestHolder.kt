/*
 * Base holder for the three quest cell types; each layout it inflates must contain a
 * PercentRelativeLayout with the id parent_layout.
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import xyz.aldelix.longestgameever2.R
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout

abstract class QuestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    protected val rootView: PercentRelativeLayout =
        itemView.findViewById(R.id.parent_layout)

    companion object {
        const val TEXT_SIZE: Float = 13.85f
    }
}
