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
import com.landanor.linkservice.pojo.work.Loan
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
import com.landanor.linkservice.ui.work.holder.LoanViewHolder
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ApproveBottomDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoanFragment : BaseWorkFragment() {

    private var loanId = 0

    override fun generateAdapter(): LoanAdapter {
        return LoanAdapter()
    }

    inner class LoanAdapter : AbstractRecyclerViewAdapter<JsonObject, LoanViewHolder>() {
        override fun onBindViewHolder(holder: LoanViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                val data = Gson().fromJson(getItem(position), Loan::class.java)
                ViewUtils.replyCount(mActivity, data.commentNum, holder.mReplyTv, holder.mTvReply)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoanViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_loan, parent, false)
            val holder = LoanViewHolder(mActivity, view)
            holder.setOnLoanClickListener(object : LoanViewHolder.OnLoanClickListener {
                override fun onApproveClick(item: Loan) {
                    val dialog = ApproveBottomDialog()
                    dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                        override fun onAgreeApprove() {
                            loanId = item.loanId
                            submitApproval(ApproveEnum.PASS.name)
                            dialog.dismiss()
                        }

                        override fun onDisagreeApprove() {
                            loanId = item.loanId
                            submitApproval(ApproveEnum.REFUSED.name)
                            dialog.dismiss()
                        }

                        override fun onChangeApproval() {
                            loanId = item.loanId
                            ContactActivity.Builder(this@LoanFragment)
                                    .showDepartment()
                                    .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                    .mode(ContactActivity.Mode.Single)
                                    .startForResult(1101)

                            dialog.dismiss()
                        }
                    })

                    dialog.show(childFragmentManager, "approve")
                }

                override fun onLoanReplyClick(adapterPosition: Int) {
                    val data = Gson().fromJson(getItem(adapterPosition), Loan::class.java)
                    val intent = Intent(mActivity, ReplyActivity::class.java)
                    intent.putExtra("loanId", data!!.loanId)
                    intent.putExtra("position", adapterPosition)
                    intent.putExtra("commentNum", data.commentNum)
                    startActivity(intent)
                }
            })

            return holder
        }

    }

    private fun submitApproval(approveStatus: String) {
        val params = LinkedHashMap<String, Any>()
        params["userId"] = AuthManager.getUserInfo(mActivity).userId
        params["loanId"] = loanId
        params["approveStatus"] = approveStatus
        AppClient.apiStore.approveLoan(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {

                    override fun onResult(model: Any?) {
                        refreshContent(true)

                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })

    }


    private fun changeApprover(params: Map<String, Any>) {
        AppClient.apiStore.changeLoanApproveUser(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {

                    override fun onResult(model: Any?) {
                        refreshContent(true)
                        ToastUtils.showShort(mActivity, "操作成功")
                    }
                })

    }


    override fun refreshContent(refresh: Boolean) {
        if (refresh) {
            mPageId = 1
        }
        params["pageId"] = mPageId

        val observable =
                if (queryAssociate) {
                    if (forMessage) {
                        AppClient.apiStore.findNotReadLoanList(params)
                    } else {
                        AppClient.apiStore.findWaitLoanList(params)
                    }
                } else {
                    AppClient.apiStore.findLoanList(params)
                }

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<JsonObject>>(this) {

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    override fun onFinish() {
                        loadFinish()
                    }

                    override fun onResult(model: ResponseListData<JsonObject>?) {
                        contentFragment.loadSuccess(model?.list, refresh)
                        if (model != null && model.list.isNotEmpty()) {
                            mPageId++
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
            val users = ContactActivity.parseUsers(data)
            if (users.isNotEmpty()) {
                val params = LinkedHashMap<String, Any>()
                params["loanId"] = loanId
                params["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                params["afterUserId"] = users[0].userId
                changeApprover(params)
            }
        }
    }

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
        if (event.loanId > -1) {
            refreshContent(true)
        }
    }

    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.loanId > -1 && event.position in 0 until (adapter?.itemCount ?: 0)) {
            adapter?.getItem(event.position)?.remove("commentNum")
            adapter?.getItem(event.position)?.addProperty("commentNum", event.commentNum)

            adapter?.notifyItemChanged(event.position, "LoanReply")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainRxBus.get().register(this)
    }
}
