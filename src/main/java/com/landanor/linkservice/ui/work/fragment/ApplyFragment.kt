package com.landanor.linkservice.ui.work.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.ApproveEnum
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
import com.landanor.linkservice.ui.work.holder.ApplyViewHolder
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ApproveBottomDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ApplyFragment : BaseWorkFragment() {

    /**
     * Holds the apply chosen in the bottom dialog until the approve request or the contact picker
     * result uses it; one field serves every row, so the last tapped item wins.
     */
    private var applyId: Int = 0

    override fun generateAdapter(): ApplyAdapter {
        return ApplyAdapter()
    }

    inner class ApplyAdapter : AbstractRecyclerViewAdapter<JsonObject, ApplyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplyViewHolder {
            val holder = ApplyViewHolder(mActivity, LayoutInflater.from(parent.context).inflate(R.layout.item_work_apply, parent, false))
            holder.setOnApplyClickListener(object : ApplyViewHolder.OnApplyClickListener {
                override fun onApproveClick(item: Apply) {
                    val bottomDialog = ApproveBottomDialog()
                    bottomDialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                        override fun onAgreeApprove() {
                            applyId = item.applyId
                            approveWithStatus(ApproveEnum.PASS.name)
                            bottomDialog.dismiss()
                        }

                        override fun onDisagreeApprove() {
                            applyId = item.applyId
                            approveWithStatus(ApproveEnum.REFUSED.name)
                            bottomDialog.dismiss()
                        }

                        override fun onChangeApproval() {
                            applyId = item.applyId
                            ContactActivity.Builder(this@ApplyFragment)
                                    .showDepartment()
                                    .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                    .mode(ContactActivity.Mode.Single)
                                    .startForResult(1101)
                            bottomDialog.dismiss()
                        }

                    })
                    bottomDialog.show(childFragmentManager, "approve")
                }

                override fun onApplyReplyClick(adapterPosition: Int) {
                    val apply = Gson().fromJson(getItem(adapterPosition), Apply::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("applyId", apply.applyId)
                    // The position is passed so the ReplyEvent sent back can update the same row
                    // in place.
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", apply.commentNum)
                    startActivity(intent)
                }

            })
            return holder
        }

        /**
         * With a payload, only the reply count is rebound from the stored JSON instead of the
         * whole row; this is what the "ApplyReply" change in onReplySuccess triggers.
         */
        override fun onBindViewHolder(holder: ApplyViewHolder, position: Int, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                val apply = Gson().fromJson(getItem(position), Apply::class.java)
                ViewUtils.replyCount(mActivity, apply.commentNum, holder.mReplyTv, holder.mTvReply)
            }
        }
    }

    private fun approveWithStatus(status: String) {
        val params = mutableMapOf<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["applyId"] = applyId
        params["approveStatus"] = status
        AppClient.apiStore.approveApply(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this) {
                    override fun onResult(model: Any?) {
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })
    }

    private fun changeApproveUser(params: Map<String, Any?>) {
        AppClient.apiStore.changeApplyApproveUser(params)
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
        // 1101 matches the request code passed to the contact picker in onChangeApproval; any
        // other code or a cancelled pick is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val selectedUsers = ContactActivity.parseUsers(data)
            // Single mode picks one user, so only the first entry is used; an empty selection
            // sends nothing.
            if (!selectedUsers.isEmpty()) {
                val params = mutableMapOf<String, Any?>()
                params["applyId"] = applyId
                // The current user is sent as the one handing the approval over, and the picker
                // excludes that user via attachToNoneUsers.
                params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                params["afterUserId"] = selectedUsers[0].userId
                changeApproveUser(params)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView so bus events never reach a fragment
        // without a view.
        MainRxBus.get().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onNeedRefresh(event: WorkRefreshEvent) {
        // An applyId of -1 or below means the event is not about an apply, so this list is not
        // reloaded.
        if (event.applyId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        refreshContent(true)
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.applyId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            // The count is removed before being added again so the JSON item keeps exactly one
            // commentNum, which the partial bind reads back.
            adapter?.getItem(event.position)?.remove("commentNum")
            adapter?.getItem(event.position)?.addProperty("commentNum", event.commentNum)
            adapter?.notifyItemChanged(event.position, "ApplyReply")
        }

    }

    override fun refreshContent(isRefresh: Boolean) {
        if (isRefresh) {
            // A refresh restarts from page 1; loadSuccess is told via isRefresh whether to replace
            // or append.
            mPageId = 1
        }
        params["pageId"] = mPageId
        // when(true) picks the first true branch: queryAssociate chooses between the unread and
        // waiting lists (by forMessage), otherwise the plain apply list is fetched.
        val r = when (true) {
            queryAssociate -> {
                (if (forMessage) {
                    AppClient.apiStore.findNotReadApplyList(params)
                } else {
                    AppClient.apiStore.findWaitApplyList(params)
                })
            }
            else -> {
                AppClient.apiStore.findApplyList(params)
            }
        }
        r.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>?>(this) {

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    override fun onFinish() {
                        loadFinish()
                    }

                    override fun onResult(model: ResponseListData<JsonObject>?) {
                        contentFragment.loadSuccess(model?.list, isRefresh)
                        // The page counter only advances when a page came back non-empty, so an
                        // empty page makes the next load ask for the same page again.
                        if (model != null && model.list.isNotEmpty()) {
                            mPageId += 1
                        }
                    }

                })
    }
}
