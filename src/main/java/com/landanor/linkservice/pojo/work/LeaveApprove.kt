/*
 * Links an Approve record to its leave through leaveId, which defaults to 0.
 */
package com.landanor.linkservice.pojo.work

import java.io.Serializable

data class LeaveApprove(val leaveId: Int = 0) : Approve(), Serializable
