/*
 * Bottom sheet that lists strings under an optional title with a cancel button and reports the
 * tapped string through a lambda. newInstance packs the items, a visibility flag and the title
 * into the fragment arguments, and onViewCreated reads them back to fill the RecyclerView and the
 * title. A bare constructor leaves arguments null, so the list stays empty.
 */
package com.landanor.linkservice.view

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landanor.linkservice.R
import kotlinx.android.synthetic.main.dialog_bottom_alert.*

class BottomAlertDialog : BottomSheetDialogFragment() {
    // Set by setOnStringSelectedListener and read by each row's click handler; it is not stored in
    // the arguments.
    private var mOnStringSelectedListener: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialog: View = inflater.inflate(R.layout.dialog_bottom_alert, container)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(items: ArrayList<String>, title: String = ""): BottomAlertDialog {
            val dialog = BottomAlertDialog()
            val args = Bundle()
            args.putStringArrayList("stringList", items)
            // An empty title stores GONE and no title string, so the header takes no space; a
            // non-empty one stores VISIBLE and the text.
            if (title.isEmpty()) {
                args.putInt("visibility", View.GONE)
            } else {
                args.putInt("visibility", View.VISIBLE)
                args.putString("title", title)
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.run {
            val stringArrayList = getStringArrayList("stringList")
            val visibility = getInt("visibility")
            val title = getString("title")
            recycler_view.layoutManager =
                LinearLayoutManager(context)
            recycler_view.adapter =
                StringListAdapter(stringArrayList)
            tv_title.visibility = visibility
            // The title text is applied only when visibility is VISIBLE, since the title key is
            // absent otherwise.
            if (tv_title.visibility == View.VISIBLE) {
                tv_title.text = title
            }
        }
        // Cancel only dismisses; it never calls the selection listener.
        tv_cancel.setOnClickListener { dismiss() }
    }

    fun setOnStringSelectedListener(listener: (String) -> Unit) {
        mOnStringSelectedListener = listener
    }

    private inner class StringListAdapter(private val items: List<String>) :
        RecyclerView.Adapter<StringListAdapter.StringViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bottom_dialog, parent, false)
            return StringViewHolder(itemView)
        }

        inner class StringViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tv_string)

            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // adapterPosition is read at click time, so the reported item matches the
                    // row's current binding rather than its position when the holder was created.
                    mOnStringSelectedListener?.invoke(items[adapterPosition])
                }
            }
        }

        override fun onBindViewHolder(holder: StringViewHolder, position: Int) {
            val item = items[position]
            holder.textView.text = item
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }


}
