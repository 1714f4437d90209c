/*
 * Lists a user's missed sign-ins and sign-outs. Once the view exists, it sets up the list and
 * requests the no-sign statistics with the inherited params. On the main thread, it turns each
 * returned record into date and status rows for the adapter. UnSignViewHolder binds each row as a
 * key text and a value text.
 */
package com.landanor.linkservice.ui.attendance

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.AttendanceDetail
import com.landanor.linkservice.pojo.AttendanceDetailItem
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.utils.addDefaultDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_attendance_unsign.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class AttendanceUnSignFragment : AbsAttendanceDetailFragment() {

    private class UnSignViewHolder(itemView: View) : AbstractRecyclerViewHolder<Any?>(itemView) {
        private val keyView: TextView = itemView.findViewById(R.id.tv_key)
        private val valueView: TextView = itemView.findViewById(R.id.tv_value)

        fun bindItem(item: Pair<String, String>) {
            keyView.text = item.first
            valueView.text = item.second
        }

        /**
         * The adapter passes rows as Any?, and this cast holds because buildUnSignItems only
         * produces Pair<String, String> rows.
         */
        @Suppress("UNCHECKED_CAST")
        override fun bindData(data: Any?) {
            bindItem(data as Pair<String, String>)
        }
    }

    private class UnSignAdapter : AbstractRecyclerViewAdapter<Any?, AbstractRecyclerViewHolder<Any?>>() {
        override fun onCreateViewHolder(group: ViewGroup, i: Int): AbstractRecyclerViewHolder<Any?> {
            return inflateHolder(group, i)
        }

        /**
         * The view type is ignored, so every row uses the same item layout.
         */
        fun inflateHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") i: Int): UnSignViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attendance_unsign, parent, false)
            return UnSignViewHolder(view)
        }
    }

    private var adapter: UnSignAdapter? = null
    /**
     * Prints only month and day, for example March 5 becomes 3月5日, so records from different years
     * look the same.
     */
    private val dateFormat = SimpleDateFormat("M月d日", Locale.getDefault())

    // One row per missing sign-in and per missing sign-out
    private fun buildUnSignItems(items: List<AttendanceDetailItem>?): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        items?.forEach {
            if (it.signinTime == 0L) result.add(Pair(dateFormat.format(it.signTime), "上班未打卡"))
            if (it.signoutTime == 0L) result.add(Pair(dateFormat.format(it.signTime), "下班未打卡"))
        }
        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attendance_unsign, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager and adapter are set before loading, so the callback's refresh has a
        // list to fill.
        rv_unsign.layoutManager = LinearLayoutManager(context)
        rv_unsign.addDefaultDecoration(context)
        adapter = UnSignAdapter()
        rv_unsign.adapter = adapter
        loadUnSignStatistics()
    }

    private fun loadUnSignStatistics() {
        // The request runs on the io scheduler, and the result comes back on the main thread,
        // where the adapter may be touched.
        AppClient.apiStore.findNoSignStatistics(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<AttendanceDetail>(this) {
                    override fun onResult(model: AttendanceDetail?) {
                        // The adapter is only created in onViewCreated, hence the null check. A
                        // null model or detail list refreshes the list with no rows.
                        adapter?.refresh(buildUnSignItems(model?.detail))
                    }

                })
    }

}
