// A small replacement for daimajia's RecyclerSwipeAdapter, written for this project.
package com.daimajia.swipe.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.daimajia.swipe.SwipeLayout

/** A RecyclerView adapter whose rows hold a SwipeLayout, at most one of them open at a time. */
abstract class RecyclerSwipeAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    @JvmField
    val mItemManger = ItemManager(this)

    /** The id of the row's SwipeLayout. */
    abstract fun getSwipeLayoutResourceId(position: Int): Int

    class ItemManager internal constructor(private val adapter: RecyclerSwipeAdapter<*>) {
        private var openPosition = RecyclerView.NO_POSITION
        private val layouts = HashSet<SwipeLayout>()

        /** Shows the row at position open only if it is the open one; opening it closes the others. */
        fun bindView(view: View, position: Int) {
            val swipe = view.findViewById<SwipeLayout>(adapter.getSwipeLayoutResourceId(position)) ?: return
            layouts.add(swipe)
            swipe.setOpen(position == openPosition, false)
            swipe.onOpenChanged = { open ->
                if (open) {
                    openPosition = position
                    layouts.filter { it !== swipe }.forEach { it.setOpen(false, true) }
                } else if (openPosition == position) {
                    openPosition = RecyclerView.NO_POSITION
                }
            }
        }
    }
}
