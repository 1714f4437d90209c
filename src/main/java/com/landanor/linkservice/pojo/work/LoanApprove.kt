/*
 * Approve subtype that links one approval entry to a loan by loanId.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

data class LoanApprove(val loanId: Int = 0) : Approve(), Serializable
