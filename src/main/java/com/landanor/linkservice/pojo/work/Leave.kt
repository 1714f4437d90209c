/*
 * Adds leave period, status, type and approvers to BaseWork. snapshot holds raw JSON that is
 * decoded each time snapShot is read.
 */
package com.landanor.linkservice.pojo.work

import com.google.gson.Gson
import java.io.Serializable

data class Leave(val leaveId: Int = 0,
                 val totalDay: Float = 0F,
                 val leaveStatus: String = "",
                 val leaveType: String = "",
                 val startTime: Long = 0L,
                 val endTime: Long = 0L,
                 val snapshot: String = "",
                 val approveList: List<LeaveApprove> = listOf()) : BaseWork(), Serializable{
    // snapshot holds JSON; this yields its original image URL
    val snapShot: String
        get(){
            // An empty snapshot returns an empty string without calling Gson.
            if (snapshot.isEmpty()) return ""
            // Only the originalUrl field of the decoded SnapShot is kept.
            return Gson().fromJson(snapshot, SnapShot::class.java).originalUrl
        }
}
