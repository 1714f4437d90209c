/*
 * Maps the "id" strings of push payloads to message types. For each type it picks the activity to
 * open and the Bundle key under which the object id is passed. parseFrom does the lookup by exact
 * string match. getExtras and getTargetActivityClass branch on this entry's code compared with the
 * other entries' codes, so each decision is made entry by entry. Unknown ids become INVALID, which
 * has no dedicated key and opens MainActivity.
 */
package com.landanor.linkservice.push

import android.os.Bundle

import com.landanor.linkservice.ui.announce.AnnounceDetailActivity
import com.landanor.linkservice.ui.guide.SplashActivity
import com.landanor.linkservice.ui.kpi.KpiMainActivity
import com.landanor.linkservice.ui.main.MainActivity
import com.landanor.linkservice.ui.salary.SalaryActivity
import com.landanor.linkservice.ui.work.detail.ApplyDetailActivity
import com.landanor.linkservice.ui.work.detail.JournalDetailActivity
import com.landanor.linkservice.ui.work.detail.LeaveDetailActivity
import com.landanor.linkservice.ui.work.detail.LoanDetailActivity
import com.landanor.linkservice.ui.work.detail.ReimburseDetailActivity
import com.landanor.linkservice.ui.work.detail.TaskDetailActivity

/**
 * The code values are unique across all entries, so parseFrom can match at most one entry.
 */
enum class PushMessageCode(val code: String) {
    INVALID("00000"), // 响应code无效
    APPLY_APPROVE("10001"), // 申请审批提醒
    APPLY_RESULT("10002"), // 审批结果通知
    APPLY_COMMIT("10003"), // 你的申请数据已提交成功

    DIARY_COMMIT("20003"), // 日志数据已提交成功

    LEAVE_APPROVE("30001"), // 请假审批提醒
    LEAVE_RESULT("30002"), // 请假审批结果通知
    LEAVE_COMMIT("30003"), // 你的请假数据已提交成功

    LOAN_APPROVE("40001"), // 借款审批提醒
    LOAN_RESULT("40002"), // 借款审批结果通知
    LOAN_COMMIT("40003"), // 你的借款数据已提交成功

    REIMBURSE_APPROVE("50001"), // 报销审批提醒
    REIMBURSE_RESULT("50002"), // 报销审批结果提醒
    REIMBURSE_COMMIT("50003"), // 你的报销数据已提交成功

    TASK_COMPLETE_COMMIT("60003"), // 任务完成已提交
    TASK_PUBLISH("60004"), // 你有一条任务需要处理
    TASK_CONFIRM("60005"), // 任务已确认
    TASK_COMPLETED("60006"), // 任务已结束

    ACHIEVEMENT_SETTING_CODE("70001"), //绩效预设提醒

    NOTICE_MESSAGE("80001"), // 通知公告提醒
    SALARY_MESSAGE("90001"), //工资条消息推送
    /**
     * This code has four digits, unlike the others. Matching is by exact string, so "01030" would
     * not match and would give INVALID.
     */
    OFFSITE_LOGIN("1030"), // 异地登录
    ;

    /**
     * The key groups follow the same groups as the activity mapping. INVALID,
     * ACHIEVEMENT_SETTING_CODE, SALARY_MESSAGE and OFFSITE_LOGIN have no branch here, so they fall
     * to "dump_key".
     */
    private fun getExtrasKey(): String {
        return when (code) {
            APPLY_APPROVE.code,
            APPLY_COMMIT.code,
            APPLY_RESULT.code -> "applyId" // 申请单相关通知

            DIARY_COMMIT.code -> "journalId" // 日志提交

            LEAVE_APPROVE.code,
            LEAVE_RESULT.code,
            LEAVE_COMMIT.code -> "leaveId" // 请假单相关通知

            LOAN_APPROVE.code,
            LOAN_RESULT.code,
            LOAN_COMMIT.code -> "loanId" // 借款单相关通知

            REIMBURSE_APPROVE.code,
            REIMBURSE_RESULT.code,
            REIMBURSE_COMMIT.code -> "reimburseId" // 报销单相关通知

            TASK_COMPLETE_COMMIT.code,
            TASK_PUBLISH.code,
            TASK_CONFIRM.code,
            TASK_COMPLETED.code -> "taskId" // 任务单相关通知

            NOTICE_MESSAGE.code -> "announceId" //通知公告

            else -> "dump_key"
        }
    }

    /**
     * Each call builds a new Bundle holding one Int. For example, LOAN_RESULT.getExtras(12) gives
     * {loanId=12}, and SALARY_MESSAGE.getExtras(5) gives {dump_key=5}.
     */
    fun getExtras(objectId: Int): Bundle {
        val bundle = Bundle()
        bundle.putInt(getExtrasKey(), objectId)
        return bundle
    }

    /**
     * Every entry except INVALID has a branch. INVALID ends in the else branch and opens
     * MainActivity.
     */
    fun getTargetActivityClass(): Class<*> {

        return when (code) {
            APPLY_APPROVE.code,
            APPLY_COMMIT.code,
            APPLY_RESULT.code -> ApplyDetailActivity::class.java // 申请单相关通知

            DIARY_COMMIT.code -> JournalDetailActivity::class.java // 日志提交

            LEAVE_APPROVE.code,
            LEAVE_RESULT.code,
            LEAVE_COMMIT.code -> LeaveDetailActivity::class.java // 请假单相关通知

            LOAN_APPROVE.code,
            LOAN_RESULT.code,
            LOAN_COMMIT.code -> LoanDetailActivity::class.java // 借款单相关通知

            REIMBURSE_APPROVE.code,
            REIMBURSE_RESULT.code,
            REIMBURSE_COMMIT.code -> ReimburseDetailActivity::class.java // 报销单相关通知

            TASK_COMPLETE_COMMIT.code,
            TASK_PUBLISH.code,
            TASK_CONFIRM.code,
            TASK_COMPLETED.code -> TaskDetailActivity::class.java // 任务单相关通知

            ACHIEVEMENT_SETTING_CODE.code -> KpiMainActivity::class.java // 绩效管理
            NOTICE_MESSAGE.code -> AnnounceDetailActivity::class.java // 通知公告
            SALARY_MESSAGE.code -> SalaryActivity::class.java // 工资条消息
            OFFSITE_LOGIN.code -> SplashActivity::class.java


            else -> MainActivity::class.java
        }
    }

    companion object {
        /**
         * This is a linear scan over a fresh values() array. A null, empty or unknown string
         * returns INVALID and never null, so callers can use the result without a null check.
         */
        fun parseFrom(code: String?): PushMessageCode {
            for (c in values()) {
                if (c.code == code) {
                    return c
                }
            }
            return INVALID
        }
    }

}
