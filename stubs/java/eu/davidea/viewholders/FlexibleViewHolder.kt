// A small replacement for FlexibleAdapter written for this project.
package eu.davidea.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import eu.davidea.flexibleadapter.FlexibleAdapter

/** A row that hands its taps to the adapter's OnItemClickListener. */
open class FlexibleViewHolder(view: View?, private val adapter: FlexibleAdapter<*>?) :
        RecyclerView.ViewHolder(view!!), View.OnClickListener {

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val position = adapterPosition
        if (position != RecyclerView.NO_POSITION) adapter?.onItemClickListener?.onItemClick(view, position)
    }
}
