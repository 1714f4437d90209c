/*
 * Shows a list of approvers followed by one extra "add" cell. Each user row displays the name, a
 * circular avatar and a delete icon. Tapping the icon reports that row's position to the listener
 * registered with setOnDeleteListener. Callers replace the whole list through setData, which
 * copies it and refreshes the view.
 */
package com.landanor.linkservice.ui.work.create

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.utils.glide.ImageLoader

class ApprovePersonAdapter(private val context: Context) : BaseAdapter() {
    private val users = mutableListOf<User>()
    private var mDeletePicListener: OnDeletePicListener? = null

    override fun getCount(): Int {
        // The extra 1 reserves the last position, index users.size, for the add cell, so even with
        // no users the adapter still shows one cell.
        return users.size + 1
    }

    override fun getItem(position: Int): Any {
        return users[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * With 2 users, positions 0 and 1 are type 1 (user rows) and position 2 is type 0 (the add
     * cell).
     */
    override fun getItemViewType(position: Int): Int {
        //最后一行添加一个空的自定义view
        return if (users.size == position) {
            0
        } else 1
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        if (getItemViewType(position) == 1) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_approve_person, parent, false)
            val viewHolder = ViewHolder(view)
            viewHolder.tvName.text = users[position].name
            ImageLoader.displayCircleImage(context, users[position].fullAvatar, viewHolder.ivHead)
            viewHolder.ivDel.setOnClickListener {
                // The lambda captures this row's position, so the listener gets an index into the
                // list last passed to setData; if no listener is set, the click does nothing.
                mDeletePicListener?.onDeletePic(position)
            }
            view.tag = viewHolder
        } else {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_add_approve, parent, false)
        }
        return view
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list show
     * only after setData is called again.
     */
    fun setData(contactLists: MutableList<User>) {
        users.clear()
        users.addAll(contactLists)
        notifyDataSetChanged()
    }

    fun setOnDeleteListener(onDeleteListener: OnDeletePicListener) {
        mDeletePicListener = onDeleteListener
    }


    interface OnDeletePicListener {
        fun onDeletePic(position: Int)
    }

    inner class ViewHolder(view: View) {
        var ivHead: ImageView = view.findViewById(R.id.iv_head)
        var tvName: TextView = view.findViewById(R.id.tv_name)
        var ivDel: ImageView = view.findViewById(R.id.iv_del)
    }
}
