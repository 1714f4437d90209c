/*
 * Shows a paged list of work journal entries, each held as a raw JsonObject, and loads either the
 * unread list or the full list depending on forMessage. The fragment registers on the main bus
 * once its view exists and unregisters when the view is destroyed, so bus events reach it only
 * while its view is alive. Attention and refresh events reload from page one. A reply event
 * patches one row's comment count in place and redraws only that row's reply counter through a
 * payload. Tapping reply on a row opens ReplyActivity with the entry's id, row position and
 * current count.
 */
package com.landanor.linkservice.ui.work.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.Journal
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.holder.JournalViewHolder
import com.landanor.linkservice.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 工作日志列表界面
 */
class JournalFragment : BaseWorkFragment() {

    override fun generateAdapter(): JournalAdapter {
        return JournalAdapter()
    }

    /**
     * Any attention change reloads the list from the first page, whatever the event carries.
     */
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // Only a journalId of zero or more triggers a reload; -1 and below are ignored.
        if (event.journalId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // The position is checked against the current item count, so a stale position after the
        // list shrank is dropped instead of indexing out of range. With no adapter the count is 0,
        // so nothing happens.
        if (event.journalId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            // The old value is removed before the new one is added, so the object holds a single
            // commentNum set to the new number.
            adapter?.getItem(event.position)?.remove("commentNum")
            adapter?.getItem(event.position)?.addProperty("commentNum", event.commentNum)

            // The "JournalReply" payload sends the adapter into its partial-bind branch instead of
            // a full rebind.
            adapter?.notifyItemChanged(event.position, "JournalReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MainRxBus.get().register(this)
    }

    override fun refreshContent(refresh: Boolean) {
        if (refresh) {
            // A refresh restarts paging at page 1. Otherwise mPageId carries on from the last
            // non-empty page.
            mPageId = 1
        }
        params.put("pageId", mPageId)

        (if (forMessage) AppClient.apiStore.findNotReadDiaryList(params) else AppClient.apiStore
                .findDiaryList(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>> (this) {
            override fun onError(e: Throwable) {
                super.onError(e)
                // A failed load leaves mPageId unchanged, so the next load asks for the same page
                // again.
                contentFragment.loadError()
            }

            override fun onResult(model: ResponseListData<JsonObject>?) {
                contentFragment.loadSuccess(model?.list, refresh)
                if (model != null && model.list.isNotEmpty()) {
                    // The page advances only when a non-empty page arrives. For example, after
                    // page 1 loads with items, mPageId becomes 2. An empty page leaves it at 2, so
                    // later loads request page 2 again.
                    mPageId++
                }
            }

            override fun onFinish() {
                loadFinish()
            }
        })
    }

    inner class JournalAdapter : AbstractRecyclerViewAdapter<JsonObject, JournalViewHolder>() {
        override fun onBindViewHolder(holder: JournalViewHolder, position: Int, payloads: MutableList<Any>) {
            // Empty payloads mean a full bind. Any payload at all is treated as a reply-count-only
            // update.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                // 局部刷新：只更新回复数
                val journal: Journal = Gson().fromJson(getItem(position), Journal::class.java)
                // The row's JsonObject is converted to a Journal to read commentNum, and then only
                // the reply counter view is updated.
                ViewUtils.replyCount(mActivity, journal.commentNum, holder.getMTvReply())
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JournalViewHolder {
            return JournalViewHolder(mActivity, LayoutInflater.from(parent.context).inflate(R.layout.item_work_journal, parent, false)).apply {
                setOnJournalClickListener(object : JournalViewHolder.OnJournalClickListener {
                    override fun onJournalReplyClick(adapterPosition: Int) {
                        // The Journal is rebuilt from the current JSON, so the count sent includes
                        // any earlier in-place patch from onReplySuccess.
                        val journal: Journal = Gson().fromJson(getItem(adapterPosition), Journal::class.java)
                        val intent = Intent(context, ReplyActivity::class.java).apply {
                            putExtra("diaryId", journal.diaryId)
                            putExtra("position", adapterPosition)
                            putExtra("commentNum", journal.commentNum)
                        }
                        startActivity(intent)
                    }
                })
            }
        }
    }

}
