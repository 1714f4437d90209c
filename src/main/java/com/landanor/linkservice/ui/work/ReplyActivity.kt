/*
 * Collects a reply for one work item and submits it to the server. onCreate reads up to seven item
 * ids plus a list position and comment count from the launching intent, each defaulting to -1. The
 * submit menu action checks that the text is not empty and fills a shared params map with the
 * trimmed text and the first id present. It then picks the matching comment call on
 * AppClient.apiStore and runs it off the main thread. On success it shows a toast, posts a
 * ReplyEvent carrying every id, the position and the incremented count on MainRxBus, and finishes.
 */
package com.landanor.linkservice.ui.work

import android.os.Bundle
import com.landanor.linkservice.R
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ReplyEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reply.*

class ReplyActivity : KtBaseActivity() {

    // These keys name both the incoming intent extras and the fields of the request map, so the id
    // keys must match what the server expects.
    companion object {
        // 传递的评论内容Key值
        const val TYPE_COMMENT = "comment"
        // 传递的位置Key值
        const val ITEM_POSITION = "position"
        // 传递的评论数Key值
        const val ITEM_COMMENT_NUM = "commentNum"
        // 传递的日志ID
        const val TYPE_ID_JOURNAL = "diaryId"
        // 传递的任务ID
        const val TYPE_ID_TASK = "taskId"
        // 传递的借款ID
        const val TYPE_ID_LOAN = "loanId"
        // 传递的报销ID
        const val TYPE_ID_REIMBURSE = "reimburseId"
        // 传递的外勤ID
        const val TYPE_ID_FIELDWORK = "fieldworkId"
        // 传递的请假ID
        const val TYPE_ID_LEAVE = "leaveId"
        // 传递的申请ID
        const val TYPE_ID_APPLY = "applyId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply)
        // 设置标题
        tb_reply.setTitle(R.string.str_reply)

        // 获取参数信息
        val journalId = intent.getIntExtra(TYPE_ID_JOURNAL, -1)
        // An id is treated as present only when it is above the -1 default, so 0 counts as a real
        // id.
        val taskId = intent.getIntExtra(TYPE_ID_TASK, -1)
        val loanId = intent.getIntExtra(TYPE_ID_LOAN, -1)
        val reimburseId = intent.getIntExtra(TYPE_ID_REIMBURSE, -1)
        val fieldWorkId = intent.getIntExtra(TYPE_ID_FIELDWORK, -1)
        val leaveId = intent.getIntExtra(TYPE_ID_LEAVE, -1)
        val applyId = intent.getIntExtra(TYPE_ID_APPLY, -1)
        // Position and commentNum are never sent to the server; they are only echoed back in the
        // ReplyEvent so a listener can update its list row.
        val position = intent.getIntExtra(ITEM_POSITION, -1)
        val commentNum = intent.getIntExtra(ITEM_COMMENT_NUM, -1)

        // 显示菜单栏
        val params = LinkedHashMap<String, Any?>()
        // The map is created once, outside the click handler, so it survives repeated taps; each
        // tap overwrites the same comment and id keys instead of adding new ones.
        tb_reply.setMenuWithText(R.string.str_submit) {
            // 隐藏软键盘
            Utils.hideSoftInput(mActivity)
            // 检测内容是否为空，不可为空
            if (et_comment.text.isNullOrBlank()) {
                ToastUtils.showShort(mActivity, "请输入回复内容")
                return@setMenuWithText
            }
            // Trimming happens only after the emptiness check, which treats text made only of
            // whitespace as empty.
            params[TYPE_COMMENT] = et_comment.text.toString().trim()

            // Branches are tested in a fixed order and only the first match is used, e.g.
            // journalId=5 and taskId=3 sends only diaryId=5 through addDiaryComment.
            val service = when {
                journalId > -1 -> {
                    params[TYPE_ID_JOURNAL] = journalId
                    AppClient.apiStore.addDiaryComment(params)
                }
                taskId > -1 -> {
                    params[TYPE_ID_TASK] = taskId
                    AppClient.apiStore.addTaskComment(params)
                }
                loanId > -1 -> {
                    params[TYPE_ID_LOAN] = loanId
                    AppClient.apiStore.addLoanComment(params)
                }
                reimburseId > -1 -> {
                    params[TYPE_ID_REIMBURSE] = reimburseId
                    AppClient.apiStore.addReimburseComment(params)
                }
                fieldWorkId > -1 -> {
                    params[TYPE_ID_FIELDWORK] = fieldWorkId
                    AppClient.apiStore.addFieldworkComment(params)
                }
                leaveId > -1 -> {
                    params[TYPE_ID_LEAVE] = leaveId
                    AppClient.apiStore.addLeaveComment(params)
                }
                applyId > -1 -> {
                    params[TYPE_ID_APPLY] = applyId
                    AppClient.apiStore.addApplyComment(params)
                }
                else -> null
            }
            // The request runs on the io scheduler and its result is delivered on the main thread,
            // so the toast and finish in onResult run on the UI thread.
            service!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any?>(this@ReplyActivity) {
                    override fun onResult(model: Any?) {
                        ToastUtils.showShort(mActivity, "回复成功")
                        // 回复成功后，通过RxBus发送回复事件
                        val event = ReplyEvent()
                        // Every id is copied, including the -1 defaults, so a receiver can tell
                        // which item type was replied to.
                        with(event) {
                            this.journalId = journalId
                            this.taskId = taskId
                            this.loanId = loanId
                            this.reimburseId = reimburseId
                            this.fieldworkId = fieldWorkId
                            this.leaveId = leaveId
                            this.applyId = applyId
                            this.position = position
                            // A passed count of 4 becomes 5; if no count was passed, -1 becomes 0.
                            this.commentNum = commentNum + 1 // 显示的评论数+1即可
                        }
                        // The event is posted before finish, so subscribers see the new count
                        // while this screen is still closing.
                        MainRxBus.get().post(event)
                        finish()
                    }
                })
        }
    }
}
