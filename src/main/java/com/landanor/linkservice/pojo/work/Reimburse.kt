/*
 * Reimbursement record holding the amount, status, title, reimbursement time, last editor and
 * approval list, and it can be Java-serialized.
 */
package com.landanor.linkservice.pojo.work

import com.google.gson.Gson

import java.io.Serializable

data class Reimburse(
    val reimburseId: Int = 0,
    val reimburseAmount: Double = 0.0,
    val reimburseStatus: String = "",
    val reimburseTitle: String = "",
    val updateBy: Int = 0,
    val updateTime: Long = 0,
    val reimburseTime: Long = 0,
    val snapshot: String = "",
    val approveList: List<ReimburseApprove> = listOf()
) : BaseWork(), Serializable {
    /**
     * An empty snapshot returns "" without parsing; otherwise Gson parses the JSON into SnapShot
     * and returns its originalUrl, so malformed JSON makes Gson throw.
     */
    fun getSnapShot(): String {
        return if (snapshot.isEmpty()) {
            ""
        } else {
            Gson().fromJson(snapshot, SnapShot::class.java).originalUrl
        }
    }
}
