/*
 * Turns JSON records of a user's activity into one flat display model: attendance, field work,
 * leave, loan, reimbursement, task, journal and apply entries. The caller picks the companion
 * parse function that fits each record kind. Each parser reads its own keys and falls back to an
 * empty string, zero or an empty list when a key is absent. Times in epoch milliseconds go through
 * one shared hour:minute formatter. In the approval-style records, an enum name read from the JSON
 * sets both the status text and the color, and image lists arrive as a JSON string that a common
 * helper decodes.
 */
package com.landanor.linkservice.pojo.userstatus

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.LabelDetail
import com.landanor.linkservice.pojo.work.ApproveEnum
import com.landanor.linkservice.pojo.work.ImageData
import com.landanor.linkservice.pojo.work.JournalEnum
import com.landanor.linkservice.pojo.work.LeaveReasonEnum
import com.landanor.linkservice.pojo.work.TaskEnum
import com.landanor.linkservice.pojo.work.TaskExecutor
import com.landanor.linkservice.utils.TimeUtils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Immutable row model; every field has a default, so each parser passes only the fields its record
 * kind fills. A record kind that has no coordinates keeps 0.0 for both, and one that has no
 * approval state keeps the grey color and an empty status.
 */
data class UserStatusInfo(
    val type: Int = ITEM_TYPE_INVALID,
    val id: Int = 0,
    val title: String = "",
    val tagResId: Int = 0,
    val tagName: String = "",
    val status: String = "",
    val content: String = "",
    val date: String = "",
    val location: String = "",
    val images: List<ImageData> = emptyList(),
    val executor: String = "",
    val deadTime: String = "",
    val statusColor: Int = R.color.text_grey,
    val watermark: Boolean = false,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) {
    /**
     * Type constants tell the kind of row and the parsers that build it. No parser in this class
     * returns ITEM_TYPE_INVALID or ITEM_TYPE_SUMMARY; INVALID is only the constructor default.
     */
    companion object {
        const val ITEM_TYPE_INVALID = -1
        const val ITEM_TYPE_SUMMARY = 0
        const val ITEM_TYPE_SIGN_IN = 1
        const val ITEM_TYPE_FIELD_WORK = 2
        const val ITEM_TYPE_LEAVE = 3
        const val ITEM_TYPE_LOAN = 4
        const val ITEM_TYPE_REIMBURSEMENT = 5
        const val ITEM_TYPE_TASK = 6
        const val ITEM_TYPE_JOURNAL = 7
        const val ITEM_TYPE_APPLY = 8
        const val ITEM_TYPE_SIGN_OUT = 9

        /**
         * One formatter is shared by every parser. It gets a Long of epoch milliseconds and gives
         * hour:minute in the device's default time zone and locale, so the calendar day of the
         * record is not shown.
         */
        private val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * An empty string gives a new empty list without calling Gson. Any other text must be a
         * JSON array of ImageData, or Gson throws and the calling parser fails with it, since no
         * parser except the field-work content wraps this call.
         */
        private fun getImagesData(imageData: String): ArrayList<ImageData> {
            return if (imageData.isNotEmpty()) {
                Gson().fromJson(imageData, object : TypeToken<ArrayList<ImageData>>() {}.type)
            } else {
                arrayListOf()
            }
        }

        /**
         * Builds a sign-in or sign-out row. A record without signType counts as sign-in; only the
         * exact value SIGNIN counts as sign-in when the key is present, so any other value gives a
         * sign-out row.
         */
        fun parseAttendance(json: JsonObject): UserStatusInfo {
            val isSignIn = if (json.has("signType"))
                json.get("signType").asString == "SIGNIN"
            else
                true
            val type = if (isSignIn) ITEM_TYPE_SIGN_IN else ITEM_TYPE_SIGN_OUT
            val title = if (isSignIn) "签到" else "签退"
            // A missing check flag means false, and then the status below is always "true",
            // whatever the lateness flags say.
            val isCheck = if (json.has("check")) json.get("check").asBoolean else false
            val date =
                when {
                    // The record's own time wins when both times are present; the other time is
                    // used only when its own is absent.
                    isSignIn && json.has("signInTime") -> sdf.format(json.get("signInTime").asLong)
                    // Reached for a sign-out, or for a sign-in that has no signInTime. Example: a
                    // sign-out record holding only signInTime skips this branch and falls to the
                    // next, so it shows the sign-in time.
                    json.has("signOutTime") -> sdf.format(json.get("signOutTime").asLong)
                    json.has("signInTime") -> sdf.format(json.get("signInTime").asLong)
                    else -> ""
                }
            val lateOn = if (json.has("lateOn")) json.get("lateOn").asBoolean else false
            val earlyOff = if (json.has("earlyOff")) json.get("earlyOff").asBoolean else false
            // The location key follows the sign type; unlike the time, there is no fallback to the
            // other type's key.
            val location =
                if (isSignIn) {
                    if (json.has("signinLocation")) json.get("signinLocation").asString else ""
                } else {
                    if (json.has("signoutLocation")) json.get("signoutLocation").asString else ""
                }
            // Both coordinate keys are chosen by sign type; inLatitudeKey supplies latitude and
            // outLatitudeKey supplies longitude. A missing key leaves 0.0.
            val inLatitudeKey = if (isSignIn) "signinLatitude" else "signoutLatitude"
            val outLatitudeKey = if (isSignIn) "signinLongitude" else "signoutLongitude"
            val latitude = if (json.has(inLatitudeKey)) json.get(inLatitudeKey).asDouble else 0.0
            val longitude =
                if (json.has(outLatitudeKey)) json.get(outLatitudeKey).asDouble else 0.0
            // "false" marks a checked record that is missing a time, late or early
            val finalStatus = if (isCheck && (date == "" || lateOn || earlyOff)) {
                "false"
            } else {
                "true"
            }
            return UserStatusInfo(
                type = type,
                title = title,
                status = finalStatus,
                date = date,
                location = location,
                latitude = latitude,
                longitude = longitude
            )
        }

        /**
         * Builds a field-work row whose content is made from labelled detail lines followed by an
         * optional free note.
         */
        fun parseFieldwork(json: JsonObject): UserStatusInfo {
            val id = if (json.has("fieldworkId")) json.get("fieldworkId").asInt else 0
            val tagName = if (json.has("labelName")) json.get("labelName").asString else ""

            // Any exception here, such as labelData that is not a JSON string or not a LabelDetail
            // array, blanks the whole content, including a note that would have parsed.
            val content =
                try {
                    val temp = StringBuilder()
                    // labelData holds a JSON array encoded as a string, so it is read with
                    // asString and then decoded again by Gson.
                    if (json.has("labelData")) {
                        val data: ArrayList<LabelDetail> =
                            Gson().fromJson(
                                json.get("labelData").asString,
                                object : TypeToken<ArrayList<LabelDetail>>() {}.type
                            )
                        // Only details marked operateVisible are added, each as "name：content"
                        // ending in a newline. Example: two visible details and a note give two
                        // lines and then the note with no trailing newline.
                        data.forEach {
                            if (it.operateVisible) {
                                temp.append(it.labelDetailName).append("：")
                                                    .append(it.labelDetailContent)
                                                    .append("\n")
                            }
                        }
                    }
                    if (json.has("note")) {
                        temp.append(json.get("note").asString)
                    }
                    temp.toString()
                } catch (e: Exception) {
                    ""
                }
            // This parser and the ones after it take the row time from createTime and format it
            // with the shared hour:minute formatter.
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val location = if (json.has("location")) json.get("location").asString else ""
            // Unlike content, image parsing is not wrapped, so a malformed imagesData string makes
            // this parser throw.
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            val watermark = if (json.has("watermark")) json.get("watermark").asBoolean else false
            val latitude = if (json.has("latitude")) json.get("latitude").asDouble else 0.0
            val longitude = if (json.has("longitude")) json.get("longitude").asDouble else 0.0
            return UserStatusInfo(
                type = ITEM_TYPE_FIELD_WORK,
                id = id,
                title = "外勤",
                tagResId = R.drawable.user_status_fieldwork,
                tagName = tagName,
                content = content,
                date = date,
                location = location,
                images = images,
                watermark = watermark,
                latitude = latitude,
                longitude = longitude
            )
        }

        /**
         * Builds a leave row. The leave type picks the tag label from LeaveReasonEnum, and the
         * approval state picks the status and color.
         */
        fun parseLeave(json: JsonObject): UserStatusInfo {
            val id = if (json.has("leaveId")) json.get("leaveId").asInt else 0
            val tagName =
                if (json.has("leaveType")) {
                    // Enum valueOf needs an exact constant name; any other string throws
                    // IllegalArgumentException out of the parser.
                    LeaveReasonEnum.valueOf(json.get("leaveType").asString).reasonString
                } else {
                    "请假"
                }
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            // The color starts grey and is overwritten only inside the status branch. Computing
            // the status therefore also fixes the color before the constructor call.
            var color = R.color.text_grey
            val status =
                if (json.has("leaveStatus")) {
                    // An unknown status name throws here rather than falling back to grey.
                    val e = ApproveEnum.valueOf(json.get("leaveStatus").asString)
                    color = e.color
                    e.status
                } else ""
            return UserStatusInfo(
                type = ITEM_TYPE_LEAVE,
                id = id,
                title = "请假",
                tagResId = R.drawable.user_status_leave,
                tagName = tagName,
                status = status,
                content = content,
                date = date,
                images = images,
                statusColor = color
            )
        }

        /**
         * Builds a loan row with a fixed tag label; only the status and color vary, both taken
         * from ApproveEnum as in parseLeave.
         */
        fun parseLoan(json: JsonObject): UserStatusInfo {
            val id = if (json.has("loanId")) json.get("loanId").asInt else 0
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            var color = R.color.text_grey
            val status =
                if (json.has("loanStatus")) {
                    val e = ApproveEnum.valueOf(json.get("loanStatus").asString)
                    color = e.color
                    e.status
                } else ""
            return UserStatusInfo(
                type = ITEM_TYPE_LOAN,
                id = id,
                title = "借款",
                tagResId = R.drawable.user_status_loan,
                tagName = "借款审批",
                status = status,
                content = content,
                date = date,
                images = images,
                statusColor = color
            )
        }

        /**
         * Builds a reimbursement row with the same approval status and color handling as the loan
         * parser, keyed by reimburseStatus.
         */
        fun parseReimburse(json: JsonObject): UserStatusInfo {
            val id = if (json.has("reimburseId")) json.get("reimburseId").asInt else 0
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            var color = R.color.text_grey
            val status =
                if (json.has("reimburseStatus")) {
                    val e = ApproveEnum.valueOf(json.get("reimburseStatus").asString)
                    color = e.color
                    e.status
                } else ""
            return UserStatusInfo(
                type = ITEM_TYPE_REIMBURSEMENT,
                id = id,
                title = "报销",
                tagResId = R.drawable.user_status_reimbursement,
                tagName = "报销审批",
                status = status,
                content = content,
                date = date,
                images = images,
                statusColor = color
            )
        }

        /**
         * Builds a task row. Besides the status, it fills the executor line and the deadline line,
         * which no other parser sets.
         */
        fun parseTask(json: JsonObject): UserStatusInfo {
            val id = if (json.has("taskId")) json.get("taskId").asInt else 0
            val tagName = if (json.has("taskTitle")) json.get("taskTitle").asString else ""
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            var color = R.color.text_grey
            val status =
                if (json.has("taskStatus")) {
                    // Task states come from TaskEnum, not ApproveEnum, so the two enums must hold
                    // matching constant names for the server values.
                    val e = TaskEnum.valueOf(json.get("taskStatus").asString)
                    color = e.color
                    e.status
                } else ""
            // executorList is decoded straight from the JSON element, not from a string as the
            // image and label arrays are.
            val executorList: List<TaskExecutor> =
                if (json.has("executorList")) {
                    Gson().fromJson(
                        json.get("executorList"),
                        object : TypeToken<List<TaskExecutor>>() {}.type
                    )
                } else emptyList()
            val str = StringBuilder()
            // Names are joined with a full-width comma and no comma after the last. Example:
            // executors A and B give "A，B".
            executorList.forEachIndexed { index, taskExecutor ->
                str.append(taskExecutor.executeUserName)
                if (index != executorList.size - 1) {
                    str.append("，")
                }
            }
            // The format runs even with no executors, giving the template around an empty name
            // list rather than an empty field.
            val executor = String.format("由%s执行", str.toString())
            // The deadline text has a prefix, then the end time as month/day, weekday and
            // hour:minute, each part from TimeUtils and split by spaces, and then a suffix. A
            // missing endTime leaves it empty.
            val deadTime =
                if (json.has("endTime")) {
                    val d = json.get("endTime").asLong
                    val end = StringBuilder()
                    end.append("截止")
                        .append(TimeUtils.timeFormatData(d, TimeUtils.FORMAT_Md))
                        .append(" ")
                        .append(TimeUtils.getWeekly(d))
                        .append(" ")
                        .append(TimeUtils.timeFormatData(d, TimeUtils.FORMAT_HH_MM))
                        .append(" 前完成")
                    end.toString()
                } else ""
            return UserStatusInfo(
                type = ITEM_TYPE_TASK,
                id = id,
                title = "任务",
                tagResId = R.drawable.user_status_task,
                tagName = tagName,
                status = status,
                content = content,
                date = date,
                images = images,
                executor = executor,
                deadTime = deadTime,
                statusColor = color
            )
        }

        /**
         * Builds a journal row. It has no status or color, so the grey default and empty status
         * stay.
         */
        fun parseJournal(json: JsonObject): UserStatusInfo {
            val id = if (json.has("diaryId")) json.get("diaryId").asInt else 0
            val tagName =
                if (json.has("diaryType")) {
                    // The journal type maps through JournalEnum.valueOf, which throws on an
                    // unknown name; a missing key gives an empty tag.
                    JournalEnum.valueOf(json.get("diaryType").asString).typeString
                } else ""
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            return UserStatusInfo(
                type = ITEM_TYPE_JOURNAL,
                id = id,
                title = "日志",
                tagResId = R.drawable.user_status_journal,
                tagName = tagName,
                content = content,
                date = date,
                images = images
            )
        }

        /**
         * Builds an apply row. Its handling matches the loan and reimbursement parsers, keyed by
         * applyId and applyStatus.
         */
        fun parseApply(json: JsonObject): UserStatusInfo {
            val id = if (json.has("applyId")) json.get("applyId").asInt else 0
            val content = if (json.has("content")) json.get("content").asString else ""
            val date = if (json.has("createTime")) sdf.format(json.get("createTime").asLong) else ""
            val images =
                if (json.has("imagesData")) getImagesData(json.get("imagesData").asString)
                else emptyList()
            var color = R.color.text_grey
            val status =
                if (json.has("applyStatus")) {
                    val e = ApproveEnum.valueOf(json.get("applyStatus").asString)
                    color = e.color
                    e.status
                } else ""
            return UserStatusInfo(
                type = ITEM_TYPE_APPLY,
                id = id,
                title = "申请",
                tagResId = R.drawable.user_status_apply,
                tagName = "申请",
                status = status,
                content = content,
                date = date,
                images = images,
                statusColor = color
            )
        }
    }
}
