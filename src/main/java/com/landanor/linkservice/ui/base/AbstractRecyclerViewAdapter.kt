/*
 * Backs a RecyclerView with an in-memory list and passes each bind on to the holder's bindData, so
 * subclasses only create holders; reset, append and refresh change the list and send the matching
 * change notice.
 */
package com.landanor.linkservice.ui.base

import android.support.v7.widget.RecyclerView

abstract class AbstractRecyclerViewAdapter<ItemDataType, ViewHolder : AbstractRecyclerViewHolder<ItemDataType>> : RecyclerView.Adapter<ViewHolder>() {

    protected val data: MutableList<ItemDataType>

    fun getItem(position: Int): ItemDataType {
        return data[position]
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    init {
        this.data = ArrayList<ItemDataType>()
    }

    fun reset() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored; otherwise the new rows are reported as inserted after the old end,
     * e.g. 5 rows plus 3 gives notifyItemRangeInserted(5, 3).
     */
    fun append(data: List<ItemDataType>?) {
        if (data != null) {
            val size = this.data.size
            this.data.addAll(data)
            notifyItemRangeInserted(size, data.size)
        }
    }

    fun refresh(data: List<ItemDataType>?) {
        if (data != null) {
            this.data.clear()
            this.data.addAll(data)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }
}
