package com.landanor.linkservice.ui.work.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.ReplyActivity
import com.landanor.linkservice.ui.work.detail.adapter.ReimburseDetailAdapter
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.view.ApproveBottomDialog
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_work_detail.*

class ReimburseDetailActivity : KtBaseActivity() {
    companion object {
        const val REIMBURSE_ID = "reimburseId"
        const val POSITION = "position"

        /**
         * 打开报销详情
         */
        fun start(context: Context, reimburseId: Int) {
            context.startActivity(
                Intent(context, ReimburseDetailActivity::class.java)
                    .putExtra(REIMBURSE_ID, reimburseId)
            )
        }

        fun start(context: Context, reimburseId: Int, position: Int) {
            context.startActivity(
                Intent(context, ReimburseDetailActivity::class.java)
                    .putExtra(REIMBURSE_ID, reimburseId)
                    .putExtra(POSITION, position)
            )
        }
    }

    private var adapter: ReimburseDetailAdapter? = null

    private var reimburseId: Int = -1

    private var position: Int = -1

    private var commentNum: Int = -1

    private var pageIndex = 1

    private val requestParams = mutableMapOf<String, Any>()

    private val replyList = mutableListOf<ReplyBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_detail)
        MainRxBus.get().register(this)
        tb_work_detail.setTitle(R.string.str_reimburse_detail)
        reimburseId = intent.getIntExtra(REIMBURSE_ID, -1)
        position = intent.getIntExtra(POSITION, -1)
        initViews()
        requestParams["pageSize"] = 10
        requestParams["reimburseId"] = reimburseId
        if (reimburseId > -1) {
            showProgressDialog()
            loadDetail()
        } else {

            refresh_layout.visibility = View.GONE
            ll_execute.visibility = View.GONE
            ll_reply.visibility = View.GONE

            data_null.visibility = View.VISIBLE
            net_error.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    private fun initViews() {
        header.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.colorPrimary))
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadDetail()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadComments(false)
            }
        })
        data_null.setOnClickListener {
            loadDetail()
        }
        net_error.setOnClickListener {
            loadDetail()
        }
        refresh_layout.visibility = View.GONE
        ll_execute.visibility = View.GONE
        ll_reply.visibility = View.GONE
        adapter = ReimburseDetailAdapter(mActivity)
        adapter?.setOnReimburseDetailClickListener {
            deleteComment(it)
        }
        val layoutManager = ChildFocusLessLayoutManager(mActivity)
        content_view.layoutManager = layoutManager
        content_view.adapter = adapter
    }

    /**
     * 删除评论
     */
    private fun deleteComment(commentId: Long) {
        AppClient.apiStore.deleteReimburseComment(commentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this) {
                override fun onResult(model: Any?) {
                    ToastUtils.showShort(mActivity, "删除成功")

                    val replyEvent = ReplyEvent()
                    replyEvent.reimburseId = reimburseId
                    replyEvent.commentNum = --commentNum
                    replyEvent.position = position
                    MainRxBus.get().post(replyEvent)
                }
            })
    }

    /**
     * 设置顶部菜单项
     */
    private fun setupDeleteMenu(reimburseId: Int) {
        tb_work_detail.setMenuWithText(R.string.str_delete) {
            val dialog = SureOrCancelDialog.newInstance("确定删除？")
            dialog.setOnSureClickListener {
                AppClient.apiStore.deleteReimburse(reimburseId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback<Any>(this) {
                        override fun onResult(model: Any?) {

                            val toast = Toast.makeText(this@ReimburseDetailActivity, "删除成功", Toast.LENGTH_SHORT)
                            toast.show()
                            val event = WorkRefreshEvent()
                            event.reimburseId = reimburseId
                            MainRxBus.get().post(event)
                            finish()
                        }
                    })
            }
            dialog.show(supportFragmentManager, "delete")
        }
    }

    /**
     * 审核操作
     */
    private fun approveReimburse(approveStatus: String) {
        val map = mutableMapOf<String, Any>()
        map["userId"] = AuthManager.getUserInfo(mActivity).userId
        map["reimburseId"] = reimburseId
        map["approveStatus"] = approveStatus
        AppClient.apiStore.approveReimburse(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this) {
                override fun onResult(model: Any?) {
                    loadDetail()
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && requestCode == 1101 -> {
                val userList = ContactActivity.parseUsers(data)
                if (!userList.isNullOrEmpty()) {
                    val map = mutableMapOf<String, Any>()
                    map["reimburseId"] = reimburseId
                    map["beforeUserId"] = AuthManager.getUserInfo(mActivity).userId
                    map["afterUserId"] = userList[0].userId
                    changeApproveUser(map)
                }
            }
        }
    }

    private fun changeApproveUser(map: Map<String, Any>) {
        AppClient.apiStore.changeReimburseApproveUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<Any>(this) {
                override fun onResult(model: Any?) {
                    loadDetail()
                    ToastUtils.showShort(mActivity, "操作成功")
                }
            })
    }

    /**
     * 加载评论
     */
    private fun loadComments(refresh: Boolean) {
        if (refresh) pageIndex = 1
        requestParams["pageId"] = pageIndex

        AppClient.apiStore.findReimburseComments(requestParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<ResponseListData<ReplyBean>>(this) {
                override fun onFinish() {
                    dismissProgressDialog()
                    refresh_layout.finishRefresh()
                    refresh_layout.finishLoadMore()
                }

                override fun onResult(model: ResponseListData<ReplyBean>?) {
                    if (model == null) return
                    replyList.clear()
                    replyList.addAll(model.list)
                    if (refresh) {
                        adapter!!.clear()
                    } else {
                        if (model!!.list.isEmpty()) {
                            ToastUtils.showShort(mActivity, "没有更多数据")
                            return
                        }
                    }
                    adapter!!.addAll(replyList, model!!.count)
                    if (!replyList.isNullOrEmpty()) {
                        pageIndex++
                    }
                }
            })
    }

    private fun loadDetail() {
        AppClient.apiStore.findOneReimburse(reimburseId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<Reimburse>(this) {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissProgressDialog()
                    refresh_layout.finishRefresh()

                    refresh_layout.visibility = View.GONE
                    data_null.visibility = View.GONE
                    net_error.visibility = View.VISIBLE
                    ll_reply.visibility = View.GONE
                    ll_execute.visibility = View.GONE
                }

                override fun onResult(model: Reimburse?) {
                    if (null == model) {
                        refresh_layout.visibility = View.GONE
                        net_error.visibility = View.GONE
                        ll_reply.visibility = View.GONE
                        ll_execute.visibility = View.GONE

                        data_null.visibility = View.VISIBLE
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                        return
                    }
                    refresh_layout.visibility = View.VISIBLE
                    net_error.visibility = View.GONE
                    data_null.visibility = View.GONE

                    if (model.userId == AuthManager.getUserInfo(mActivity).userId) {
                        setupDeleteMenu(model.reimburseId)
                    }

                    if (!model.approveList.isNullOrEmpty()) {
                        for (it in model.approveList) {
                            if (it.userId == AuthManager.getUserInfo(mActivity).userId && it.approveStatus == "WAIT") {
                                ll_execute.visibility = View.VISIBLE
                                ll_reply.visibility = View.GONE
                                break
                            } else {
                                ll_execute.visibility = View.GONE
                                ll_reply.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        ll_execute.visibility = View.GONE
                        ll_reply.visibility = View.VISIBLE
                    }

                    fl_approve.setOnClickListener { v ->
                        val dialog = ApproveBottomDialog()
                        dialog.setOnItemClickListener(object : ApproveBottomDialog.OnItemClickListener {
                            override fun onAgreeApprove() {
                                approveReimburse(ApproveEnum.PASS.name)
                                dialog.dismiss()
                            }

                            override fun onChangeApproval() {
                                ContactActivity.Builder(mActivity)
                                    .showDepartment()
                                    .attachToNoneUsers(AuthManager.getUserInfo(mActivity).userId)
                                    .mode(ContactActivity.Mode.Single)
                                    .startForResult(1101)
                                dialog.dismiss()
                            }

                            override fun onDisagreeApprove() {
                                approveReimburse(ApproveEnum.REFUSED.name)
                                dialog.dismiss()
                            }
                        })
                        dialog.show(supportFragmentManager, "approve")
                    }

                    fl_reply.setOnClickListener(OnReplyClickListener())
                    ll_reply.setOnClickListener(OnReplyClickListener())

                    adapter?.setModel(model)
                    commentNum = model.commentNum
                    if (commentNum > 0) {
                        loadComments(true)
                    } else {
                        dismissProgressDialog()
                        refresh_layout.finishRefresh()
                    }
                }
            })
    }

    inner class OnReplyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val i = Intent(mActivity, ReplyActivity::class.java)
            i.putExtra(REIMBURSE_ID, reimburseId)
            i.putExtra("commentNum", commentNum)
            i.putExtra(POSITION, position)
            startActivity(i)
        }
    }


    @Subscribe
    fun onReplySuccess(event: ReplyEvent) {
        if (event.reimburseId > -1 && event.reimburseId == reimburseId) {
            commentNum = event.commentNum
            loadComments(true)
        }
    }

    @Subscribe
    fun onAttentionChange(event: AttentionEvent) {
        loadDetail()
    }
}
