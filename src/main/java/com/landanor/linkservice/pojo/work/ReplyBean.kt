/*
 * Holds one reply or comment as a Parcelable value so it can be passed between Android components
 * in a Bundle or Intent. The parceling code is generated from the constructor properties.
 */
package com.landanor.linkservice.pojo.work

import android.os.Parcelable
import com.landanor.linkservice.pojo.User
import kotlinx.android.parcel.Parcelize

/**
 * Every parameter has a default, so a blank instance can be built. user is the only property that
 * can be reassigned.
 */
@Parcelize
class ReplyBean(val applyId: Int = 0,
                val diaryId: Int = 0,
                val leaveId: Int = 0,
                val loanId: Int = 0,
                val reimburseId: Int = 0,
                val fieldworkId: Int = 0,
                val taskId: Int = 0,
                val companyId: Int = 0,
                val userId: Int = 0,
                var user: User? = null,
                val deleted: Int = 0,
                val fieldworkCommentId: Long = 0,
                val commentId: Long = 0,
                val commentTime: Long = 0,
                val userName: String = "",
                val userAvatar: String = "",
                val attention: Boolean = false,
                val comment: String = "") : Parcelable
