package com.landanor.linkservice.ui.work.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.holder.ReimburseViewHolder
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReimburseFragment : BaseWorkFragment() {

    /**
     * Id of the item whose approve dialog was last used. It is set before approving or opening the
     * contact picker, and both the approve call and the picker result read it, so one
     * fragment-wide value links the dialog action to the later request.
     */
    private var reimburseId = 0

    override fun generateAdapter(): ReimburseAdapter {
        return ReimburseAdapter()
    }

    /**
     * Sends the current user's decision on reimburseId. status is an ApproveEnum name such as PASS
     * or REFUSED. On success the list is reloaded from page 1.
     */
    private fun approveReimburse(status: String) {
        val param = mutableMapOf<String, Any>()
        param["userId"] = AuthManager.getUserInfo(mActivity).userId
        param["reimburseId"] = reimburseId
        param["approveStatus"] = status
        AppClient.apiStore.approveReimburse(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    /**
     * Hands the approval of reimburseId from the current user to the picked user, then reloads
     * from page 1.
     */
    private fun changeApproveUser(map: Map<String, Any>) {
        AppClient.apiStore.changeReimburseApproveUser(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1101 is the request code used when the contact picker is opened from onChangeApproval.
        // Other results are ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val users = ContactActivity.parseUsers(data)
            // Single mode is requested, so only the first picked user is used. An empty pick sends
            // no request.
            if (users.isNotEmpty()) {
                val params = mutableMapOf<String, Any>()
                params["reimburseId"] = reimburseId
                params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                params["afterUserId"] = users[0].userId
                changeApproveUser(params)
            }
        }
    }

    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    /**
     * Undoes the register in onViewCreated. Without it the bus would keep delivering events to a
     * fragment whose views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // An event of -1 for reimburseId belongs to another list, so only events for
        // reimbursements trigger a reload.
        if (event.reimburseId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        // Patches the comment count in place rather than reloading. The item at event.position is
        // the one ReplyActivity was opened for, and the "ReimburseReply" payload makes
        // onBindViewHolder redraw only the reply count.
        if (event.reimburseId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            (adapter?.getItem(event.position) as JsonObject?)?.remove("commentNum")
            (adapter?.getItem(event.position) as JsonObject?)?.addProperty("commentNum", event.commentNum)
            adapter?.notifyItemChanged(event.position, "ReimburseReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainRxBus.get().register(this)
    }

    override fun refreshContent(isRefresh: Boolean) {
        if (isRefresh) {
            // A refresh restarts paging. Otherwise the next page number from the last successful
            // load is reused.
            mPageId = 1
        }
        params["pageId"] = mPageId

        // When queryAssociate is set, forMessage picks between the unread list and the waiting
        // list. Otherwise the plain list is loaded.
        if (queryAssociate) {
            val contentObservable = if (forMessage) AppClient.apiStore.findNotReadReimburseList(params)
            else AppClient.apiStore.findWaitReimburseList(params)

            contentObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this@ReimburseFragment) {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            contentFragment.loadError()
                        }

                        override fun onFinish() {
                            loadFinish()
                        }

                        override fun onResult(model: ResponseListData<JsonObject>?) {
                            contentFragment.loadSuccess(model?.list, isRefresh)
                            // The page number only advances when a page came back with items, so
                            // an empty page makes the next load ask for the same page again.
                            if (model != null && model.list.isNotEmpty()) {
                                mPageId++
                            }
                        }
                    })
        } else {
            AppClient.apiStore.findReimburseList(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this@ReimburseFragment) {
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

    inner class ReimburseAdapter : AbstractRecyclerViewAdapter<JsonObject, ReimburseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReimburseViewHolder {
            val holder = ReimburseViewHolder(mActivity,
                    LayoutInflater.from(parent.context).inflate(R.layout.item_work_reimburse, parent, false))
            holder.setOnReimburseClickListener(object : ReimburseViewHolder.OnReimburseClickListener {
                override fun onApproveClick(item: Reimburse) {
                    val approveDialog = ApproveBottomDialog()
                    approveDialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                        override fun onAgreeApprove() {
                            // The id is stored before the call because approveReimburse reads the
                            // field, not the item.
                            reimburseId = item.reimburseId
                            approveReimburse(ApproveEnum.PASS.name)
                            approveDialog.dismiss()
                        }

                        // The id is kept for onActivityResult. The current user is excluded from
                        // the picker, so approval cannot be handed back to oneself.
                        override fun onChangeApproval() {
                            reimburseId = item.reimburseId
                            ContactActivity.Builder(this@ReimburseFragment)
                                    .showDepartment()
                                    .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                    .mode(ContactActivity.Mode.Single)
                                    .startForResult(1101)
                            approveDialog.dismiss()
                        }

                        override fun onDisagreeApprove() {
                            reimburseId = item.reimburseId
                            approveReimburse(ApproveEnum.REFUSED.name)
                            approveDialog.dismiss()
                        }
                    })
                    approveDialog.show(childFragmentManager, "approve")
                }

                override fun onReimburseReplyClick(adapterPosition: Int) {
                    // Items are kept as raw JsonObject and parsed on demand to read the id and the
                    // comment count.
                    val reimburse = Gson().fromJson(getItem(adapterPosition), Reimburse::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("reimburseId", reimburse.reimburseId)
                    // The position is passed through so the ReplyEvent coming back can address the
                    // same row.
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", reimburse.commentNum)
                    startActivity(intent)
                }
            })

            return holder
        }

        override fun onBindViewHolder(holder: ReimburseViewHolder, position: Int, payloads: MutableList<Any>) {
            // No payload means a full bind. Any payload, here only the reply marker, redraws just
            // the reply count from the patched JSON.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                //进行局部刷新
                val reimburse = Gson().fromJson(getItem(position), Reimburse::class.java)
                ViewUtils.replyCount(mActivity, reimburse.commentNum, holder.mReplyTv, holder.mTvReply)
            }
        }
    }
}
