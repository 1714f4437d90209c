/*
 * Holder base that also receives, after each bind, whether its row is currently selected.
 */
package com.landanor.linkservice.ui.base

import android.view.View

abstract class SelectableRecyclerViewHolder<ItemDataType>(itemView: View): AbstractRecyclerViewHolder<ItemDataType>(itemView){

    /**
     * 通知当前 item 是否被选中
     */
    abstract fun onItemSelect(select:Boolean )


}
