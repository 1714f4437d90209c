/*
 * Lists fieldwork records in one of two modes chosen by the arguments. With a positive user id it
 * fetches all of that employee's records for the time range in one request and disables refresh.
 * Otherwise it pages through the general or no-reply list using the base class's params and
 * mPageId. It registers on MainRxBus in onViewCreated and unregisters in onDestroyView. Attention
 * and work-refresh events reload the list, while reply events patch one item's comment count in
 * place. The adapter opens ReplyActivity with the item's id, position and comment count, the same
 * fields a ReplyEvent carries.
 */
package com.landanor.linkservice.ui.work.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.holder.FieldworkViewHolder
import com.landanor.linkservice.utils.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FieldworkFragment : BaseWorkFragment() {
    /**
     * Filled only in employee-filter mode, where it replaces the base params as the request body.
     */
    private val queryParams: MutableMap<String, Any> = LinkedHashMap()
    private var filterByEmployee = false // 筛选
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // Bundle.getInt returns 0 for a missing key, so newInstance() with its defaults leaves
            // filtering off.
            val useId = getInt("ARG_USER_ID")
            val startTime = getLong("ARG_START_TIME")
            val endTime = getLong("ARG_END_TIME")

            // 筛选
            if (useId > 0) {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                filterByEmployee = true
                queryParams.run {
                    put("pageId", 1)
                    // An Int.MAX_VALUE page size asks for every record in a single page, so this
                    // mode never pages.
                    put("pageSize", Int.MAX_VALUE)
                    put("employeeId", useId)
                    put("startTime", simpleDateFormat.format(Date(startTime)))
                    put("endTime", simpleDateFormat.format(Date(endTime)))
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register in onViewCreated, so each view lifetime holds one registration.
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // Events with a fieldworkId of -1 or lower are ignored here.
        if (event.fieldworkId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // Stale positions are skipped; with 5 items, position 5 or -1 is ignored.
        if (event.fieldworkId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            adapter?.let {
                val fieldwork = it.getItem(event.position) as JsonObject?
                fieldwork?.remove("commentNum")
            }
            adapter?.let {
                val fieldwork = it.getItem(event.position) as JsonObject?
                fieldwork?.addProperty("commentNum", event.commentNum)
            }
            // The payload routes the rebind through the payload branch of onBindViewHolder, which
            // redraws only the reply count.
            adapter?.notifyItemChanged(event.position, "FieldworkReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainRxBus.get().register(this)

        // 筛选时禁用刷新
        if (filterByEmployee) {
            contentFragment.run {
                // contentFragment already exists here because super.onViewCreated handed it the
                // adapter.
                enableRefresh(false, false)
            }
        }
    }

    override fun refreshContent(refresh: Boolean) {
        if (filterByEmployee) {
            // 拉取该员工的全部外勤记录
            AppClient.apiStore.findSomeoneFieldworkList(queryParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback<ResponseListData<JsonObject>>(this) {
                        override fun onResult(model: ResponseListData<JsonObject>?) {
                            adapter?.run {
                                // The result replaces the adapter contents directly.
                                refresh(model?.list)
                            }
                        }

                        override fun onFinish() {
                            loadFinish()
                        }
                    })
        } else {
            if (refresh) {
                // A refresh restarts paging from the first page.
                mPageId = 1
            }
            params["pageId"] = mPageId
            (if (queryAssociate && forMessage) {
                AppClient.apiStore.findFieldworkNoReplyList(params)
            } else {
                AppClient.apiStore.findFieldworkList(params)
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this) {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            contentFragment.run {
                                // The child is told the load failed, and onFinish still runs
                                // loadFinish.
                                loadError()
                            }
                        }

                        override fun onResult(model: ResponseListData<JsonObject>?) {
                            contentFragment.run {
                                // The refresh flag tells the child whether to replace the list or
                                // append the page.
                                loadSuccess(model?.list, refresh)
                            }
                            // The page only advances on a non-empty result; if page 1 returns 10
                            // items, the next load-more asks for page 2, while an empty page
                            // leaves the counter unchanged.
                            if (model != null && !model.list.isEmpty()) {
                                mPageId++
                            }
                        }

                        override fun onFinish() {
                            loadFinish()
                        }
                    })
        }
    }

    protected override fun generateAdapter(): FieldworkAdapter {
        return FieldworkAdapter()
    }

    inner class FieldworkAdapter internal constructor() : AbstractRecyclerViewAdapter<JsonObject, FieldworkViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldworkViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_fieldwork, parent, false)
            val holder = FieldworkViewHolder(mActivity, view)
            holder.setOnFieldWorkClickListener(object : FieldworkViewHolder.OnFieldworkClickListener {
                override fun onFieldworkReplyClick(adapterPosition: Int) {
                    // The raw JsonObject is mapped to Fieldwork only to read its id and comment
                    // count.
                    val fieldwork = Gson().fromJson(getItem(adapterPosition) as JsonElement?, Fieldwork::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("fieldworkId", fieldwork.fieldworkId)
                    // The position is sent so a later ReplyEvent can name the item to patch.
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", fieldwork.commentNum)
                    startActivity(intent)
                }
            })
            return holder
        }

        override fun onBindViewHolder(holder: FieldworkViewHolder, position: Int, payloads: MutableList<Any>) {
            // A bind without payloads runs the full bind; with a payload, only the reply count is
            // updated.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                val fieldwork = Gson().fromJson(getItem(position) as JsonElement?, Fieldwork::class.java)
                // 更新评论数
                ViewUtils.replyCount(mActivity, fieldwork.commentNum, holder.mTvReply)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(userId: Int = 0, startTime: Long = 0, endTime: Long = 0): FieldworkFragment {
            val fragment = FieldworkFragment()
            val args = Bundle()
            args.putInt("ARG_USER_ID", userId)
            args.putLong("ARG_START_TIME", startTime)
            args.putLong("ARG_END_TIME", endTime)
            fragment.arguments = args
            return fragment
        }
    }
}
