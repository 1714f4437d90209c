// A small replacement for FlexibleAdapter written for this project.
package eu.davidea.flexibleadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import eu.davidea.flexibleadapter.items.AbstractSectionableItem
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * Shows the given items, each section's header before its first item; the view type of a row is
 * its item's layout. The listeners object is taken as an OnItemClickListener when it is one.
 */
open class FlexibleAdapter<T : IFlexible<*>>(items: List<T>?, listeners: Any?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        /** @return true when the click was handled */
        fun onItemClick(view: View?, position: Int): Boolean
    }

    internal val onItemClickListener = listeners as? OnItemClickListener
    private val shown = ArrayList<IFlexible<*>>()

    init {
        updateDataSet(items)
    }

    fun updateDataSet(items: List<T>?) {
        shown.clear()
        items?.forEach { item ->
            val header = (item as? AbstractSectionableItem<*, *>)?.header
            if (header != null && shown.none { it == header }) shown.add(header)
            shown.add(item)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size

    override fun getItemViewType(position: Int) = shown[position].getLayoutRes()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = shown.first { it.getLayoutRes() == viewType } as IFlexible<RecyclerView.ViewHolder>
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return item.createViewHolder(view, this as FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (shown[position] as IFlexible<RecyclerView.ViewHolder>)
                .bindViewHolder(this as FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder, position, emptyList())
    }
}
