/*
 * Holder base whose bindData receives the item at its position from AbstractRecyclerViewAdapter.
 */
package com.landanor.linkservice.ui.base

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class AbstractRecyclerViewHolder<ItemDataType>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindData(item: ItemDataType)
}
