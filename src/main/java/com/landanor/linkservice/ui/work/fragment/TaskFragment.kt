/*
 * Shows a paged list of tasks, held as raw JSON objects. Pages are loaded from one of three server
 * endpoints and handed to contentFragment. The fragment registers with MainRxBus once its view is
 * created and unregisters when the view is destroyed. While registered, attention and refresh
 * events reload the list from page one, and reply events patch the comment count of a single row
 * through a partial bind. Row buttons complete or confirm a task and then reload, while the reply
 * button opens ReplyActivity with the task id, row position and current count.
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
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.holder.TaskViewHolder
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TaskFragment : BaseWorkFragment() {

    override fun generateAdapter(): TaskAdapter {
        return TaskAdapter()
    }

    /**
     * Any AttentionEvent reloads the list from page one, whatever the event carries.
     */
    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so bus events stop reaching this fragment
        // once its view is gone.
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // Events with a taskId of -1 or lower are ignored, so only events naming a task trigger a
        // reload.
        if (event.taskId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // The position is checked against the current item count, so an out-of-range position is
        // dropped. With 10 rows, position 10 is rejected. A null adapter counts as 0 items, so
        // nothing happens.
        if (event.taskId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            (adapter?.getItem(event.position) as JsonObject?)?.remove("commentNum")
            (adapter?.getItem(event.position) as JsonObject?)?.addProperty("commentNum", event.commentNum)
            // The non-empty payload makes onBindViewHolder take its partial branch, which redraws
            // only the reply count views of that row.
            adapter?.notifyItemChanged(event.position, "TaskReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainRxBus.get().register(this)
    }

    /**
     * mPageId advances only when a page returns at least one item, so an empty page is requested
     * again on the next load. After pages 1 and 2 load it is 3. If page 3 comes back empty it
     * stays 3. A refresh sets it back to 1.
     */
    override fun refreshContent(isRefresh: Boolean) {
        if (isRefresh) {
            mPageId = 1
        }
        params["pageId"] = mPageId
        // queryAssociate chooses between the filtered lists and findTaskList; forMessage then
        // picks the unread list over the waiting list.
        if (queryAssociate) {
            val contentObservable = if (forMessage) AppClient.apiStore.findNotReadTaskList(params)
            else AppClient.apiStore.findWaitTaskList(params)

            contentObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this@TaskFragment) {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            contentFragment.loadError()
                        }

                        override fun onFinish() {
                            loadFinish()
                        }

                        override fun onResult(model: ResponseListData<JsonObject>?) {
                            // Called even when model is null, in which case a null list is passed
                            // along with isRefresh.
                            contentFragment.loadSuccess(model?.list, isRefresh)
                            if (model != null && model.list.isNotEmpty()) {
                                mPageId++
                            }
                        }
                    })
        } else {
            // Same callback handling as the branch above, but against the unfiltered task list
            // endpoint.
            AppClient.apiStore.findTaskList(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this@TaskFragment) {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            contentFragment.loadError()
                        }

                        override fun onFinish() {
                            loadFinish()
                        }

                        override fun onResult(model: ResponseListData<JsonObject>?) {
                            contentFragment.loadSuccess(model?.list, isRefresh)
                            if (model != null && model.list.isNotEmpty()) {
                                mPageId++
                            }
                        }
                    })
        }
    }

    inner class TaskAdapter : AbstractRecyclerViewAdapter<JsonObject, TaskViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
            val holder = TaskViewHolder(mActivity,
                    LayoutInflater.from(parent.context).inflate(R.layout.item_work_task, parent, false))
            holder.setOnTaskClickListener(object : TaskViewHolder.OnTaskClickListener {
                // On success the whole list reloads from page one rather than patching this row,
                // so the row's new state comes from the server.
                override fun onDoneClick(item: Task) {
                    AppClient.apiStore.completeTask(item.taskId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ApiCallback<Any?>(this@TaskFragment) {
                                override fun onResult(model: Any?) {
                                    refreshContent(true)
                                    ToastUtils.showShort(mActivity, "完成任务")
                                }
                            })
                }

                override fun onExecuteClick(item: Task) {
                    AppClient.apiStore.confirmTask(item.taskId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ApiCallback<Any?>(this@TaskFragment) {
                                override fun onResult(model: Any?) {
                                    refreshContent(true)
                                    ToastUtils.showShort(mActivity, "执行任务")
                                }
                            })
                }

                override fun onTaskReplyClick(adapterPosition: Int) {
                    // Rows are stored as JsonObject, so each click converts the row into a Task to
                    // read taskId and commentNum.
                    val task = Gson().fromJson(getItem(adapterPosition), Task::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("taskId", task.taskId)
                    // The position lets a later ReplyEvent target this same row, guarded by the
                    // bounds check in onReplySuccess.
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", task.commentNum)
                    startActivity(intent)
                }
            })
            return holder
        }

        override fun onBindViewHolder(holder: TaskViewHolder, position: Int, payloads: MutableList<Any>) {
            // An empty payload list means a full bind. Any payload, such as "TaskReply", only
            // refreshes the reply count from the row's current commentNum.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                //进行局部刷新
                val task = Gson().fromJson(getItem(position), Task::class.java)
                ViewUtils.replyCount(mActivity, task.commentNum, holder.mReplyTv, holder.mTvReply)
            }
        }
    }
}
