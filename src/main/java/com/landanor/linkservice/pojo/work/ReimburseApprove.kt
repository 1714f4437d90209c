/*
 * Approve subtype that links one approval entry to a reimbursement by reimburseId.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

data class ReimburseApprove(val reimburseId: Int = 0) : Approve(), Serializable
