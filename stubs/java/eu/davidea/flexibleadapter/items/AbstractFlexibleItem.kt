// A small replacement for FlexibleAdapter written for this project.
package eu.davidea.flexibleadapter.items

import android.support.v7.widget.RecyclerView
import eu.davidea.viewholders.FlexibleViewHolder

/** Items say themselves when two are the same item. */
abstract class AbstractFlexibleItem<VH : RecyclerView.ViewHolder> : IFlexible<VH> {
    abstract override fun equals(other: Any?): Boolean
}

abstract class AbstractHeaderItem<VH : FlexibleViewHolder> : AbstractFlexibleItem<VH>(), IHeader<VH>

/** An item under a header; the adapter shows the header before the first item of its section. */
abstract class AbstractSectionableItem<VH : RecyclerView.ViewHolder, H : IHeader<*>>(open var header: H) : AbstractFlexibleItem<VH>()
