// A small replacement for FlexibleAdapter written for this project.
package eu.davidea.flexibleadapter.items

import android.support.v7.widget.RecyclerView
import android.view.View
import eu.davidea.flexibleadapter.FlexibleAdapter

/** An adapter item: its row layout, how it makes its view holder and binds it. */
interface IFlexible<VH : RecyclerView.ViewHolder> {
    fun getLayoutRes(): Int
    fun createViewHolder(view: View?, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?): VH
    fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: VH, position: Int, payloads: List<Any>?)
}

/** An item shown as the header of its sectionable items. */
interface IHeader<VH : RecyclerView.ViewHolder> : IFlexible<VH>
