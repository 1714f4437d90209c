/*
 * Adds a set of selected positions to the base adapter. Each change re-binds only the affected
 * rows, and each bind passes the row's selection state to the holder after its data.
 */
package com.landanor.linkservice.ui.base

abstract class SelectableRecyclerViewAdapter<ItemDataType, ViewHolder : SelectableRecyclerViewHolder<ItemDataType>> : AbstractRecyclerViewAdapter<ItemDataType, ViewHolder>() {

    private val selectedPositions = mutableSetOf<Int>()

    fun addSelectPosition(position: Int) {
        selectedPositions.add(position)
        notifyItemChanged(position)
    }


    fun removeSelectPosition(position: Int) {
        selectedPositions.remove(position)
        notifyItemChanged(position)

    }

    fun clearSelectPosition() {
        val shalldUpdatePosition = mutableSetOf<Int>()
        // Copied before clearing so the old positions can still be refreshed after the set is
        // emptied.
        shalldUpdatePosition.addAll(selectedPositions)
        selectedPositions.clear()
        shalldUpdatePosition.forEach {
            notifyItemChanged(it)
        }
    }

    /**
     * Items come back in selection order, since mutableSetOf keeps insertion order: selecting 3
     * then 1 returns item 3, then item 1.
     */
    fun getSelectItems(): ArrayList<ItemDataType> = ArrayList<ItemDataType>().apply {
        selectedPositions.forEach {
            add(getItem(it))
        }
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        holder.onItemSelect(selectedPositions.contains(position))
    }


}
