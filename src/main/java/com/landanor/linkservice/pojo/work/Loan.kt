/*
 * Loan request record holding the amount, status, title, last editor and approval list, and it can
 * be Java-serialized.
 */
package com.landanor.linkservice.pojo.work

import com.google.gson.Gson

import java.io.Serializable

data class Loan(
    val loanId: Int = 0,
    val loanAmount: Double = 0.0,
    val loanStatus: String = "",
    val loanTitle: String = "",
    val updateBy: Int = 0,
    val updateTime: Long = 0,
    val snapshot: String = "",
    val approveList: List<LoanApprove> = listOf()
) : BaseWork(), Serializable {
    /**
     * An empty snapshot returns "" without parsing; otherwise Gson parses the JSON into SnapShot
     * and returns its originalUrl.
     */
    fun getSnapShot(): String {
        return if (snapshot.isEmpty()) {
            ""
        } else {
            Gson().fromJson(snapshot, SnapShot::class.java).originalUrl
        }
    }
}
